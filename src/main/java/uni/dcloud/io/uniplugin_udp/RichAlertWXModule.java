/*
 * Exposes UDP networking to Weex JS in two ways. The first is a connected UdpNioClient built by
 * connect: its listener and mMessageProcessor report connection status and each received message,
 * as decoded text and as uppercase hex in separate callbacks, on mJSCallback, and send and
 * sendBytes go through that same client. The second is broadcast: the broadcast send methods open
 * a new DatagramSocket on sendPool for each call, while bindBroadcast runs a receive loop over
 * rSocket on receivePool, coordinated with the UI thread through the shared isReceive flag and
 * reporting on mBroadcastJSCallback. closeBroadcast, disconnect and destroy tear these down, and
 * every JS method except dismiss returns early unless the instance context is an Activity.
 */
package uni.dcloud.io.uniplugin_udp;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.open.net.udpclient.impl.udp.nio.UdpNioClient;
import com.open.net.udpclient.structures.BaseClient;
import com.open.net.udpclient.structures.BaseMessageProcessor;
import com.open.net.udpclient.structures.IConnectListener;
import com.open.net.udpclient.structures.UdpAddress;
import com.open.net.udpclient.structures.message.Message;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Weex module exposing UDP to JS: a connected client (connect/send/disconnect) reporting on
 * mJSCallback, and a broadcast listener (bindBroadcast/closeBroadcast) reporting on
 * mBroadcastJSCallback.
 * Status "0" means started or connected, "1" means closed or failed.
 */
public class RichAlertWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Set by connect and kept alive across invocations; it receives connection status from
     * mConnectResultListener, messages from mMessageProcessor and the closing status from
     * disconnect.
     */
    private JSCallback mJSCallback;
    private JSCallback mBroadcastJSCallback;
    public static int defColor = Color.BLACK;

    public String CONTENT = "content";
    public String CONTENT_COLOR = "contentColor";
    public String CONTENT_ALIGN = "contentAlign";
    public String POSITION = "position";
    public String BUTTONS = "buttons";
    public String CHECKBOX = "checkBox";
    public String TITLE_ALIGN = "titleAlign";

    /**
     * ip, port and charsetname are stored by connect; only charsetname is read later, by
     * mMessageProcessor, to decode incoming messages.
     */
    private String ip;
    private String port;
    private String charsetname;
    private UdpNioClient mClient = null;
    /**
     * A single thread, so broadcast sends run one at a time in submission order and off the UI
     * thread.
     */
    private ExecutorService sendPool = Executors.newSingleThreadExecutor();
    /**
     * A single thread, so a new listener task waits in the queue until the previous receive loop
     * has returned.
     */
    private ExecutorService receivePool = Executors.newSingleThreadExecutor();
    /**
     * Shared between the UI thread, which closes and nulls it, and the receive thread, which
     * creates and reads it.
     */
    private DatagramSocket rSocket;
    /**
     * True from the moment bindBroadcast starts a listener until closeBroadcast, destroy or a
     * socket setup failure clears it; it gates both starting a listener and continuing the loop.
     */
    private boolean isReceive;

    @JSMethod(uiThread = true)
    public void show(JSONObject options, JSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
    }

    @JSMethod(uiThread = true)
    public void dismiss(){
        // Reuses destroy, so this stops the broadcast listener and disconnects the client while
        // the module itself stays registered.
        destroy();
    }

    @JSMethod(uiThread = true)
    public void connect(JSONObject options, JSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        mJSCallback = callback;
        ip = options.getString("ip");
        port = options.getString("port");
        // Stored for decoding received data only; send and sendBytes read their own options
        // instead.
        charsetname = options.getString("charsetname");
        Log.d("Aqiu-UDP",ip);
        Log.d("Aqiu-UDP",port);
        // The old client is disconnected before the field is replaced, so only the newest client
        // stays connected; both share the same listener and processor.
        if (mClient != null) {
            mClient.disconnect();
        }
        mClient = new UdpNioClient(mMessageProcessor, mConnectResultListener);
        // A missing or non-numeric port makes Integer.valueOf throw here, and this method has no
        // handler for it.
        mClient.setConnectAddress(new UdpAddress[]{new UdpAddress(ip, Integer.valueOf(port))});
        // The outcome arrives later through mConnectResultListener, as status "0" or "1" on
        // mJSCallback.
        mClient.connect();

    }

    @JSMethod(uiThread = true)
    public void send(JSONObject options) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
         try {
            String message = options.getString("message");
            // This local shadows the field set by connect. Only "GBK" is handled specially; any
            // other name, or an empty or missing one, encodes with getBytes() in the platform
            // default charset.
            String charsetname = options.getString("charsetname");
            byte[] sendByte;
            if (charsetname != null && !"".equals(charsetname)) {
                if ("GBK".equals(charsetname)) {
                    Log.d("send",charsetname);
                    sendByte = message.getBytes("GBK");
                }else {
                    sendByte = message.getBytes();
                }
            } else {
                Log.d("send","UTF-8");
                sendByte = message.getBytes();
            }
            if (message != null) {
                mMessageProcessor.send(mClient, sendByte);
            }
        } catch (Exception e) {
            Log.d("Aqiu-UDP",e.toString());
        }
    }

    @JSMethod(uiThread = true)
    public void sendBytes(JSONObject options) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        try {
            // Expected as a JSON array of hex strings, for example ["0A","FF"].
            String bytesMessage = options.getString("bytesMessage");
            Log.d("bytesMsg",bytesMessage);
            JSONArray jsonArray = JSONObject.parseArray(bytesMessage);
            byte[] sendByte = new byte[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element is parsed as hex and then narrowed to a byte. "FF" gives 255, then
                // "255", then 255, then (byte) -1, which is 0xFF on the wire; "1FF" gives 511,
                // which keeps only its low 8 bits and also becomes 0xFF. A non-string element
                // fails the cast and lands in the catch below.
                BigInteger value = new BigInteger((String) jsonArray.get(i), 16);
                String hexStr = value.toString();
                Log.d("hexStr",hexStr);
                sendByte[i] =(byte) Integer.parseInt(hexStr);
            }
                mMessageProcessor.send(mClient, sendByte);
        } catch (Exception e) {
            Log.d("Aqiu-UDP",e.toString());
        }
    }

    @JSMethod(uiThread = true)
    public void sendBroadcast(JSONObject options) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // Socket I/O runs on sendPool rather than the UI thread, and options is read inside the
        // task.
        sendPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = options.getString("message");
                    String ip = options.getString("ip");
                    String port = options.getString("port");
                    String charsetname = options.getString("charsetname");
                    String localPort = options.getString("localPort");
                    byte[] sendByte;
                    if (charsetname != null && !"".equals(charsetname)) {
                        if ("GBK".equals(charsetname)) {
                            Log.d("send",charsetname);
                            sendByte = message.getBytes("GBK");
                        }else {
                            sendByte = message.getBytes();
                        }
                    } else {
                        Log.d("send","UTF-8");
                        sendByte = message.getBytes();
                    }
                    DatagramSocket sSocket;
                    // With localPort the socket is created unbound and then bound to that port on
                    // the wildcard address, which fixes the datagram's source port; without it the
                    // socket takes an ephemeral port. A port already in use throws, and the error
                    // is logged by the outer catch.
                    if (localPort != null && !"".equals(localPort)) {
                        sSocket = new DatagramSocket(null);
                        sSocket.bind(new InetSocketAddress(Integer.parseInt(localPort)));
                    } else {
                        sSocket = new DatagramSocket();
                    }
                    // Needed for the socket to send to a broadcast address such as
                    // 255.255.255.255.
                    sSocket.setBroadcast(true);
                    try {
                        sSocket.send(new DatagramPacket(sendByte, sendByte.length, InetAddress.getByName(ip), Integer.parseInt(port)));
                    } finally {
                        sSocket.close();
                    }
                } catch (Exception e) {
                    Log.d("Aqiu-UDP","error");
                    Log.d("Aqiu-UDP",e.toString());
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void sendBytesBroadcast(JSONObject options) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // Same socket handling as sendBroadcast, with the payload built from a hex array in the
        // same way as sendBytes.
        sendPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String bytesMessage = options.getString("bytesMessage");
                    String ip = options.getString("ip");
                    String port = options.getString("port");
                    String localPort = options.getString("localPort");
                    Log.d("bytesMsg",bytesMessage);
                    JSONArray jsonArray = JSONObject.parseArray(bytesMessage);
                    byte[] sendByte = new byte[jsonArray.size()];
                    for (int i = 0; i < jsonArray.size(); i++) {
                        BigInteger value = new BigInteger((String) jsonArray.get(i), 16);
                        String hexStr = value.toString();
                        Log.d("hexStr",hexStr);
                        sendByte[i] =(byte) Integer.parseInt(hexStr);
                    }
                    DatagramSocket sSocket;
                    if (localPort != null && !"".equals(localPort)) {
                        sSocket = new DatagramSocket(null);
                        sSocket.bind(new InetSocketAddress(Integer.parseInt(localPort)));
                    } else {
                        sSocket = new DatagramSocket();
                    }
                    sSocket.setBroadcast(true);
                    try {
                        sSocket.send(new DatagramPacket(sendByte, sendByte.length, InetAddress.getByName(ip), Integer.parseInt(port)));
                    } finally {
                        sSocket.close();
                    }
                } catch (Exception e) {
                    Log.d("Aqiu-UDP",e.toString());
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void bindBroadcast(JSONObject options, JSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // The callback is replaced before the isReceive check, so even an ignored call redirects
        // all later reports from a running listener.
        mBroadcastJSCallback = callback;
        String port = options.getString("port");
        String charsetname = options.getString("charsetname");
        // Only one listener runs at a time. Calls made while one is active do nothing, and they do
        // not update the port or charset, though mBroadcastJSCallback is still replaced.
        if (!isReceive) {
            isReceive = true;
            Log.d("rSocket","000");
            // A socket left over from an earlier listener is closed and cleared so that the new
            // task creates and binds its own.
            if (rSocket != null){
                try {
                    Log.d("rSocket","001");
                    rSocket.close();
                    Log.d("rSocket","002");
                }catch (Exception e){
                    e.printStackTrace();
                }
                rSocket = null;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "0");
            // Status "0" is reported before the socket is bound, so a bind failure afterwards is
            // reported as status "1".
            mBroadcastJSCallback.invokeAndKeepAlive(jsonObject);

            // This task may wait on receivePool until an older loop exits, because closing its
            // socket makes that loop's receive throw.
            receivePool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(rSocket == null) {
                            // An unbound socket lets setReuseAddress be applied before bind, which
                            // is the only point where it takes effect.
                            rSocket = new DatagramSocket(null);
                            rSocket.setReuseAddress(true);
                            rSocket.bind(new InetSocketAddress(Integer.parseInt(port)));
                            rSocket.setBroadcast(true);
                        }
                        long startTime = System.currentTimeMillis();
                        // The loop checks isReceive and rSocket only after receive() returns.
                        // closeBroadcast closing rSocket makes the blocking receive throw, so the
                        // thread can see them; a bindBroadcast made meanwhile sets the flag again
                        // but leaves rSocket null, and its own listener takes over.
                        while (isReceive && rSocket != null) {
                            // A new 4096-byte buffer for each packet; a longer datagram is
                            // truncated to 4096 bytes by DatagramPacket.
                            byte[] recBuf = new byte[4096];
                            DatagramPacket recPacket = new DatagramPacket(recBuf, recBuf.length);

                            try {
                                rSocket.receive(recPacket);
                                // Catches a packet that arrived after closeBroadcast cleared the
                                // flag while receive was blocked; that packet is dropped.
                                if (!isReceive){
                                    return;
                                }
                                // startTime is taken once, right after setup, so the 200 ms window
                                // applies only to the start of the loop. A packet at 150 ms is
                                // decoded but not reported, and one at 250 ms is reported.
                                long time_count = System.currentTimeMillis() - startTime;
                                Log.d("时间测试",time_count + "");
                                // packets arriving within the first 200 ms after binding are not reported
                                boolean isReported = time_count >= 200;

                                String receivedMsg;
                                try {
                                    if (charsetname != null && !"".equals(charsetname)) {
                                        if ("GBK".equals(charsetname)) {
                                            receivedMsg = new String (recPacket.getData(), recPacket.getOffset(), recPacket.getLength(),"GBK");
                                            Log.d("recBroadMsg==GBK",receivedMsg);
                                        }else {
                                            receivedMsg = new String (recPacket.getData(), recPacket.getOffset(), recPacket.getLength());
                                        }
                                    } else {
                                        receivedMsg = new String (recPacket.getData(), recPacket.getOffset(), recPacket.getLength());
                                        Log.d("recBroadMsg==UTF-8",receivedMsg);
                                    }
                                    // The first callback carries the decoded text together with
                                    // the sender's IP address.
                                    JSONObject jsonObject = new JSONObject();

                                    String recBroadAddress = recPacket.getAddress().getHostAddress();
                                    jsonObject.put("recBroadMsg", receivedMsg);
                                    jsonObject.put("recBroadAddress", recBroadAddress);
                                    Log.d("UDP-recBroadMsg",receivedMsg);
                                    Log.d("真的假的啊,我还能执行??222",recBroadAddress);
                                    if (isReported){
                                        mBroadcastJSCallback.invokeAndKeepAlive(jsonObject);
                                    }
                                } catch (Exception e) {
                                    Log.d("Aqiu-UDP-Exception1",e.toString());
                                }
                                try {
                                    // ISO-8859-1 maps each byte to one char and back, so strByte
                                    // equals the received bytes. Offset 0 matches the packet here
                                    // because it was built over the whole buffer. For example, the
                                    // bytes 0x0A and 0xFF become "0AFF".
                                    String s = new String(recPacket.getData(), 0, recPacket.getLength(), "ISO-8859-1");
                                    byte[] strByte = s.getBytes("ISO-8859-1");
                                    String receivedHexMsg =bytes2Hex(strByte);
                                    JSONObject jsonObject = new JSONObject();
                                    String recBroadAddress = recPacket.getAddress().getHostAddress();
                                    jsonObject.put("recBroadHexMsg", receivedHexMsg);
                                    jsonObject.put("recBroadAddress", recBroadAddress);
                                    Log.d("UDP-recBroadHexMsg",receivedHexMsg);
                                    if (isReported){
                                        mBroadcastJSCallback.invokeAndKeepAlive(jsonObject);
                                    }
                                } catch (Exception e) {
                                    Log.d("Aqiu-UDP-Exception2",e.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        isReceive = false;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "1");
                        mBroadcastJSCallback.invokeAndKeepAlive(jsonObject);
                    }
                }
            });

        }
    }

    @JSMethod(uiThread = true)
    public void closeBroadcast() {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Log.d("Aqiu-UDP","执行关闭广播监听000");
        try {
            // The flag is cleared before the socket is closed, so the receive thread sees it once
            // the close wakes it and stops looping.
            isReceive = false;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "1");
            // Status "1" is sent whether or not a listener was running.
            mBroadcastJSCallback.invokeAndKeepAlive(jsonObject);
            if (rSocket != null) {
                Log.d("Aqiu-UDP","执行关闭广播监听111");
                rSocket.close();
                // Nulling the field also lets bindBroadcast skip its own close step and makes the
                // loop condition fail.
                rSocket = null;
                Log.d("Aqiu-UDP","执行关闭广播监听222");

            }
            Log.d("Aqiu-UDP","执行关闭广播监听333");
        } catch (Exception e) {
            Log.d("Aqiu-UDP-2",e.toString());
        }
    }

    @JSMethod(uiThread = true)
    public void disconnect() {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        try {
            // After a disconnect, JS receives status "1" from here rather than from
            // mConnectResultListener.
            mClient.disconnect();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "1");
            mJSCallback.invokeAndKeepAlive(jsonObject);
        } catch (Exception e) {
            Log.d("Aqiu-UDP",e.toString());
        }
    }

    /**
     * Given to every UdpNioClient that connect builds; both outcomes send a one-key status object
     * to mJSCallback.
     */
    private IConnectListener mConnectResultListener = new IConnectListener() {
        @Override
        public void onConnectionSuccess() {
            Log.d("Aqiu-UDP","Connection-Success");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "0");
            mJSCallback.invokeAndKeepAlive(jsonObject);
        }

        @Override
        public void onConnectionFailed() {
            Log.d("Aqiu-UDP","Connection-Failed");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "1");
            mJSCallback.invokeAndKeepAlive(jsonObject);
        }
    };

    /**
     * Passed to the client at construction, it serves two roles: send and sendBytes send through
     * it, and the client delivers received messages to it. Each message produces two callbacks,
     * "receivedMsg" and then "receivedHexMsg".
     */
    private BaseMessageProcessor mMessageProcessor = new BaseMessageProcessor() {
        @Override
        public void onReceiveMessages(BaseClient pClient, LinkedList<Message> pMessages) {
            for (int i = 0; i < pMessages.size(); i++) {

                Message msg = pMessages.get(i);
                Log.d("Aqiu-UDP-offset",String.valueOf(msg.offset));
                Log.d("Aqiu-UDP-length",String.valueOf(msg.length));

                String receivedMsg;
                try {
                        Log.d("Type",charsetname + "");
                        // Decodes with the charsetname stored by the latest connect, using the
                        // same GBK or default rule as send.
                        if (charsetname != null && !"".equals(charsetname)) {
                            if ("GBK".equals(charsetname)) {
                                receivedMsg = new String (msg.data, msg.offset, msg.length,"GBK");
                                Log.d("receivedMsg==GBK",receivedMsg);
                            }else {
                                receivedMsg = new String (msg.data, msg.offset, msg.length);
                            }
                        } else {
                            receivedMsg = new String (msg.data, msg.offset, msg.length);
                            Log.d("receivedMsg==UTF-8",receivedMsg);
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("receivedMsg", receivedMsg);
                        Log.d("Aqiu-UDP-receivedMsg",receivedMsg);
                        mJSCallback.invokeAndKeepAlive(jsonObject);

                } catch (Exception e) {
                    Log.d("Aqiu-UDP-Exception1",e.toString());
                }
                try {
                        // The ISO-8859-1 round trip reproduces exactly the bytes from offset to
                        // offset+length for the hex callback.
                        String s = new String(msg.data, msg.offset, msg.length,"ISO-8859-1");
                        byte[] strByte = s.getBytes("ISO-8859-1");
                        String receivedHexMsg =bytes2Hex(strByte);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("receivedHexMsg", receivedHexMsg);
                        Log.d("Aqiu-UDP-receivedHexMsg",receivedHexMsg);
                        mJSCallback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    Log.d("Aqiu-UDP-Exception2",e.toString());
                }
            }
        }
    };

    // 字节数组转16进制字符串
    private String bytes2Hex(byte[] bts) {
        // Each byte is masked with 0xFF to get its unsigned value and padded to two uppercase
        // digits, so {10, -1} gives "0A" + "FF" = "0AFF". An empty array gives "".
        StringBuilder des = new StringBuilder();
        String tmp = null;
        for (byte bt : bts) {
            tmp = (Integer.toHexString(bt & 0xFF));
            if (tmp.length() == 1) {
                des.append("0");
            }
            des.append(tmp.toUpperCase());
        }
        return des.toString();
    }


    private void tracking(RichAlert richAlert, JSCallback callback) {
    }

    @Override
    public void destroy() {
        // Clearing the flag and closing rSocket stops the receive loop. The field is not nulled
        // here, and the flag alone ends the loop.
        isReceive = false;
        if (rSocket != null) {
            rSocket.close();
        }
        if (mClient != null) {
            mClient.disconnect();
        }
    }
}
