package com.pelbevia.client.common;

/**
 * Which length/format rule Validators.checkHtpCons applies to a value.
 */
public enum CheckType {
    MSG_ID_LEN,
    DOMAIN_LEN,
    GROUP_LEN,
    TOPIC_LEN,
    CLIENT_ID_LEN,
    CLUSTER_NAME_LEN,
    SERVER_NAME_LEN,
    /**
     * Unlike the other entries, this selects a format rule rather than a length rule.
     */
    GROUP_FILTER_RULE
}
