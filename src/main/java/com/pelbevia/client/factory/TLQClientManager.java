package com.pelbevia.client.factory;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.config.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide table of client instances: one TLQClientInstance per client id
 * (ClientConfig.buildMQClientId(), i.e. client IP @ client id).
 */
public class TLQClientManager {
    private static final Logger log = LoggerFactory.getLogger(TLQClientManager.class);

    private static final TLQClientManager instance = new TLQClientManager();

    private final ConcurrentMap<String, TLQClientInstance> factoryTable = new ConcurrentHashMap<>();

    private TLQClientManager() {
    }

    public static TLQClientManager getInstance() {
        return instance;
    }

    public TLQClientInstance getOrCreateMQClientInstance(final ClientConfig clientConfig) {
        return getOrCreateMQClientInstance(clientConfig, null);
    }

    /**
     * Returns the instance of the config's client id, creating it on first use. The instance keeps
     * the config it was created with.
     */
    public TLQClientInstance getOrCreateMQClientInstance(final ClientConfig clientConfig, final ClientRegisterType registerType) {
        String clientId = clientConfig.buildMQClientId();
        TLQClientInstance instance = this.factoryTable.get(clientId);
        if (null == instance) {
            instance = new TLQClientInstance(clientConfig, clientId, registerType);
            // Two callers can both pass the get; putIfAbsent keeps the first instance stored, and
            // the loser's new instance is dropped unused, so both callers get the same instance.
            TLQClientInstance prev = this.factoryTable.putIfAbsent(clientId, instance);
            if (prev != null) {
                instance = prev;
                log.warn("Returned previous TLQClientInstance for clientId:[{}]", clientId);
            } else {
                log.info("Created new TLQClientInstance for clientId:[{}]", clientId);
            }
        }
        return instance;
    }

    /**
     * A later getOrCreate with this id builds a fresh instance from the config it is given.
     */
    public void removeClientFactory(final String clientId) {
        this.factoryTable.remove(clientId);
    }
}
