package com.open.net.udpclient.structures.message;

/**
 * One datagram: its bytes are data[offset, offset + length). The buffer is kept across reuse
 * through MessagePool.
 */
public class Message {

    public byte[] data;
    public int offset;
    public int length;

    public Message() {
    }

    /**
     * Clears the bounds but keeps data, so the same buffer can be reused.
     */
    public void reset() {
        offset = 0;
        length = 0;
    }
}
