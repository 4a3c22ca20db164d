/*
 * Recycles Message objects through a shared thread-safe queue: init pre-fills it, get takes a
 * pooled one or allocates a new one when empty, and put resets a message before queueing it again.
 */
package com.open.net.udpclient.structures.pools;

import com.open.net.udpclient.structures.message.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessagePool {

    public static ConcurrentLinkedQueue<Message> mQueen  =  new ConcurrentLinkedQueue<Message>();

    public static final void init(int count)
    {
        for (int i=0;i<count;i++) {
            mQueen.add(new Message()); 
        }
    }

    public static final Message get(){

        Message n = mQueen.poll();
        if (n == null) {
            n = new Message();
        }
        return  n;
    }

    public static final void put(Message msg)
    {
        // Null messages are ignored.
        if (msg != null) {
            msg.reset();
            mQueen.add(msg);
        }
    }

}
