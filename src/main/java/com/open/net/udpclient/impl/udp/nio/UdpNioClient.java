/*
 * Sends and receives UDP datagrams through a connected DatagramChannel and passes what arrives to
 * a message processor. connect() and send() queue tasks on one single-thread executor. Those tasks
 * run in call order, so a send queued after connect() finds the open channel, or finds none if
 * connecting failed. The channel sits in a volatile field: connect() sets it, disconnect() clears
 * and closes it from any thread, and each send reads it. Each successful connect starts a daemon
 * thread that loops on receive until its channel is closed.
 */
package com.open.net.udpclient.impl.udp.nio;

import com.open.net.udpclient.structures.BaseClient;
import com.open.net.udpclient.structures.BaseMessageProcessor;
import com.open.net.udpclient.structures.IConnectListener;
import com.open.net.udpclient.structures.UdpAddress;
import com.open.net.udpclient.structures.message.Message;
import com.open.net.udpclient.structures.pools.MessagePool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP client over a connected DatagramChannel. Connecting and sending run in call order on one
 * worker thread, so a send made right after connect() goes out once the channel is open; datagrams
 * are received on a thread of their own until disconnect().
 */
public class UdpNioClient extends BaseClient {

    private final BaseMessageProcessor mMessageProcessor;
    private final IConnectListener mConnectListener;
    /**
     * One thread, so queued connect and send tasks never overlap and run in the order they were
     * submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Read on the worker thread. Setting it before connect() makes it visible there, because
     * execute() orders earlier writes before the task runs. Only the first element is used.
     */
    private UdpAddress[] mAddress;
    private volatile DatagramChannel mChannel;

    public UdpNioClient(BaseMessageProcessor messageProcessor, IConnectListener connectListener) {
        mMessageProcessor = messageProcessor;
        mConnectListener = connectListener;
    }

    public void setConnectAddress(UdpAddress[] address) {
        mAddress = address;
    }

    public void connect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                final DatagramChannel channel;
                try {
                    channel = DatagramChannel.open();
                    // Stored before connecting so that disconnect() can close it when connect
                    // fails. A null or empty address array also throws inside this try and ends in
                    // onConnectionFailed().
                    mChannel = channel;
                    channel.connect(new InetSocketAddress(mAddress[0].ip, mAddress[0].port));
                } catch (Exception e) {
                    disconnect();
                    mConnectListener.onConnectionFailed();
                    return;
                }
                // The receiver holds its own channel reference, so clearing mChannel does not stop
                // it; only closing the channel ends its loop.
                Thread receiver = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receive(channel);
                    }
                }, "UdpNioClient-receive");
                receiver.setDaemon(true);
                receiver.start();
                mConnectListener.onConnectionSuccess();
            }
        });
    }

    @Override
    protected void send(final byte[] data) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                DatagramChannel channel = mChannel;
                // Null before a successful connect, after a failed one and after disconnect(); in
                // each case the data is dropped without notice.
                if (channel == null) {
                    return;
                }
                try {
                    channel.write(ByteBuffer.wrap(data));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void disconnect() {
        // The field is cleared before closing, so sends queued afterwards drop their data. Closing
        // makes the receiver's isOpen() false and its blocked receive throw, which ends its loop.
        DatagramChannel channel = mChannel;
        mChannel = null;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void receive(DatagramChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (channel.isOpen()) {
            buffer.clear();
            try {
                channel.receive(buffer);
            } catch (IOException e) {
                // An ICMP "port unreachable" from the peer is reported here too; only a closed
                // channel ends the loop.
                continue;
            }
            buffer.flip();
            Message msg = MessagePool.get();
            // A pooled array is reused when it is large enough: a 100-byte array taking a 40-byte
            // datagram stays 100 bytes, with length 40.
            if (msg.data == null || msg.data.length < buffer.remaining()) {
                msg.data = new byte[buffer.remaining()];
            }
            msg.offset = 0;
            msg.length = buffer.remaining();
            buffer.get(msg.data, 0, msg.length);
            LinkedList<Message> messages = new LinkedList<Message>();
            messages.add(msg);
            mMessageProcessor.onReceiveMessages(this, messages);
            // Returned to the pool as soon as the processor returns, so the same Message can carry
            // the next datagram.
            MessagePool.put(msg);
        }
    }
}
