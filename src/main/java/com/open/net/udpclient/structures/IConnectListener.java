/*
 * Two callbacks that report whether a connection attempt succeeded or failed.
 */
package com.open.net.udpclient.structures;

public interface IConnectListener {

    void onConnectionSuccess();

    void onConnectionFailed();
}
