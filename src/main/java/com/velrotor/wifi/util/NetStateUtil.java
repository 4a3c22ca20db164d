/*
 * Reads the name of the current Wi-Fi network through WifiManager. getSSID returns a name only
 * when isWifiEnabled finds the Wi-Fi radio fully on and the Wi-Fi network connected, and otherwise
 * returns an empty string.
 */
package com.velrotor.wifi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetStateUtil {
    /**
     * 获取wifi名称
     * @param context 上下文
     * @return 去掉引号的SSID，未连接wifi时为空字符串
     */
    public static String getSSID(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String ssid="";
        if(NetStateUtil.isWifiEnabled(context)){
            WifiInfo info = wifiManager.getConnectionInfo();
            if(info != null) {
                ssid = info.getSSID();
                // Android reports a UTF-8 SSID wrapped in double quotes, so for example
                // "\"Office\"" (8 chars) becomes Office (6 chars). An unquoted value is returned
                // as is.
                if(ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length()-1) == '"') {
                    ssid = ssid.substring(1,ssid.length()-1);
                }
            }
        }
        return ssid;

    }
    /**
     * 判断wifi是否已打开并已连接
     * @param context 上下文
     * @return wifi已打开且已连接时为true
     */
    public static boolean isWifiEnabled(Context context){
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean result =false;
        // Any state other than fully enabled, such as enabling or disabling, leaves the result
        // false.
        if(wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Takes the connected flag of the Wi-Fi network type, so a radio that is on but not
            // associated with any network also yields false.
            result = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }


        return result;
    }
}
