package com.pelbevia.example;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.remoting.common.NettyClientConfig;

import java.nio.charset.StandardCharsets;

/**
 * The library's short example: creates a namespace and a topic, sends a few messages with the
 * producer, pulls them with a consumer, acknowledges and prints them.
 * Argument: the name server address (default tcp://127.0.0.1:9888, the stand-in's default port).
 */
public class QuickStart {

    public static void main(String[] args) throws Exception {
        String nameServer = args.length > 0 ? args[0] : "tcp://127.0.0.1:9888";
        String namespace = "exampleNs";
        String topic = "exampleTopic";

        // The stand-in serves as name server and broker on one address.
        TLQClientAPIImpl admin = new TLQClientAPIImpl(new NettyClientConfig(), new ClientConfig());
        // The admin client only does setup, so it is started here and shut down before the
        // producer runs.
        admin.start();
        // The namespace is created before the topic because createTopic names the namespace the
        // topic goes into.
        System.out.println("create namespace: " + admin.createZone(nameServer, namespace, 3000));
        System.out.println("create topic:     " + admin.createTopic(nameServer, topic, namespace, 3000));
        admin.shutdown();

        HTPProducer producer = new HTPProducer(nameServer, namespace);
        producer.start();
        for (int i = 0; i < 3; i++) {
            // The body is encoded as UTF-8 here and decoded as UTF-8 when printed after the pull,
            // so both sides must use the same charset.
            SendResult result = producer.send(new Message(topic, ("hello " + i).getBytes(StandardCharsets.UTF_8)));
            System.out.println("sent: " + result.getSendStatus() + " " + result.getMsgId());
        }
        producer.shutdown();

        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, namespace);
        // Client acknowledge is chosen before start, so the explicit acknowledge below belongs to
        // this consumer's setup.
        consumer.setClientAcknowledge();
        consumer.subscribe(topic);
        consumer.start();
        // Only this one pull is made; messages it does not return are neither printed nor
        // acknowledged.
        PullResult pullResult = consumer.pull(10, 3000);
        for (MessageExt msg : pullResult.getMsgFoundList()) {
            System.out.println("pulled: " + msg.getMsgId() + " " + new String(msg.getBody(), StandardCharsets.UTF_8));
        }
        // This acknowledges the whole pull result, and the count printed next is the size of that
        // same list.
        consumer.acknowledge(pullResult);
        System.out.println("acknowledged " + pullResult.getMsgFoundList().size() + " messages");
        consumer.shutdown();
    }
}
