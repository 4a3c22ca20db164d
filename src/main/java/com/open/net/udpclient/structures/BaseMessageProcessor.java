package com.open.net.udpclient.structures;

import com.open.net.udpclient.structures.message.Message;

import java.util.LinkedList;

public abstract class BaseMessageProcessor {

    /**
     * The client queues the bytes, so this returns before the datagram is sent.
     */
    public void send(BaseClient client, byte[] data) {
        client.send(data);
    }

    /**
     * Called on the client's receiving thread; the messages go back to MessagePool afterwards, so
     * they must not be kept.
     */
    public abstract void onReceiveMessages(BaseClient client, LinkedList<Message> messages);
}
