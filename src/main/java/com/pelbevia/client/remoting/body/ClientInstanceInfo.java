/*
 * Gathers what a broker reports about its connected clients: an account count, a socket count, and
 * two lists of producer and consumer group entries. It is a mutable bean filled through setters
 * and printed whole by toString.
 */
package com.pelbevia.client.remoting.body;

import java.util.ArrayList;
import java.util.List;

/**
 * Clients connected to one broker: socket and account counts plus one entry per producer and consumer group.
 */
public class ClientInstanceInfo {
    private long accountNum;
    private int socketConnNum;
    /**
     * Both lists start empty rather than null, so code can iterate them without a null check until
     * a setter replaces them.
     */
    private List<ProducerAndConsumerClient> producerClients = new ArrayList<>();
    private List<ProducerAndConsumerClient> consumerClients = new ArrayList<>();

    public long getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(long accountNum) {
        this.accountNum = accountNum;
    }

    public int getSocketConnNum() {
        return socketConnNum;
    }

    public void setSocketConnNum(int socketConnNum) {
        this.socketConnNum = socketConnNum;
    }

    public List<ProducerAndConsumerClient> getProducerClients() {
        return producerClients;
    }

    /**
     * Replaces the list reference outright; passing null discards the empty default.
     */
    public void setProducerClients(List<ProducerAndConsumerClient> producerClients) {
        this.producerClients = producerClients;
    }

    public List<ProducerAndConsumerClient> getConsumerClients() {
        return consumerClients;
    }

    public void setConsumerClients(List<ProducerAndConsumerClient> consumerClients) {
        this.consumerClients = consumerClients;
    }

    @Override
    public String toString() {
        return "ClientInstanceInfo{" +
                "accountNum=" + accountNum +
                ", socketConnNum=" + socketConnNum +
                ", producerClients=" + producerClients +
                ", consumerClients=" + consumerClients +
                '}';
    }
}
