/*
 * Holds a mutable IP string and port that name a UDP peer.
 */
package com.open.net.udpclient.structures;

public class UdpAddress {

    public String ip;
    public int port;

    public UdpAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
