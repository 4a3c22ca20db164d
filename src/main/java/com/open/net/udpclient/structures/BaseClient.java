package com.open.net.udpclient.structures;

/**
 * A UDP client that a BaseMessageProcessor sends through and hands received messages from.
 */
public abstract class BaseClient {

    /**
     * Sends the bytes as one datagram, off the caller's thread.
     */
    protected abstract void send(byte[] data);
}
