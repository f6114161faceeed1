/*
 * Callback that receives one pulled message or the failure.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.message.Message;

public interface PullMsgCallback {

    void onSuccess(Message message);

    void onException(Throwable e);

}
