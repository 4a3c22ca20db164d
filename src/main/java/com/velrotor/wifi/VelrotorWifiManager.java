/*
 * Wraps the system WifiManager as a process-wide singleton that delivers Wi-Fi scan results to
 * uni-app JS callbacks. Creating the instance caches the WifiManager and registers a receiver for
 * Wi-Fi state, network state and scan-result broadcasts. startScan installs a keep-alive callback
 * and starts a runnable that requests a system scan every 10 seconds. getScanResults installs a
 * one-shot callback and requests one scan. The receiver feeds both callbacks, after deduplicating,
 * sorting and converting the results to JSON.
 */
package com.velrotor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.wifi.util.TimeTaskHandler;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VelrotorWifiManager {
    private static VelrotorWifiManager instance;
    private TimeTaskHandler mTaskHandler = new TimeTaskHandler();
    /**
     * Keep-alive callback set by startScan; it receives every scan result until stopScan clears
     * it.
     */
    private UniJSCallback mScanWifiListCallback = null;
    /**
     * One-shot callback set by getScanResults and cleared after its first delivery.
     */
    private UniJSCallback mWifiListCallback = null;
    /**
     * Null until registerReceiver runs and again after unregisterReceiver; most Wi-Fi methods skip
     * their work while it is null.
     */
    private WifiManager mWifiManager = null;

    private VelrotorWifiManager(Context context) {
        registerReceiver(context);
    }

    /**
     * Double-checked locking creates the instance once, so only the context from the first call is
     * used and later contexts are ignored.
     */
    public static VelrotorWifiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VelrotorWifiManager.class) {
                if (instance == null) {
                    instance = new VelrotorWifiManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The null check on mWifiManager keeps the receiver from being registered twice; the service
     * lookup goes through the application context.
     */
    public void registerReceiver(Context context) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(mBroadcastReceiver, mIntentFilter);
        }

    }

    /**
     * Needs the same context that registerReceiver used; clearing mWifiManager lets a later
     * registerReceiver call register again.
     */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mBroadcastReceiver);
        mWifiManager = null;
    }

    public boolean isWifiEnabled() {
        if (mWifiManager != null) {
            return mWifiManager.isWifiEnabled();
        }
        return false;
    }

    public void setWifiEnabled(boolean enabled) {
        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * The json argument is not read. Posting mResultRunnable runs it at once, so the first scan is
     * requested immediately.
     */
    public void startScan(JSONObject json, UniJSCallback callback) {
        if (mWifiManager != null) {
            mScanWifiListCallback = callback;
            mTaskHandler.post(mResultRunnable);
        }
    }

    /**
     * Removing the runnable stops further scan requests, and clearing the callback keeps any later
     * results from reaching JS.
     */
    public void stopScan() {
        mTaskHandler.removeCallback(mResultRunnable);
        mScanWifiListCallback = null;
    }

    /**
     * Results arrive later through the receiver; a second call before they arrive replaces the
     * pending callback.
     */
    public void getScanResults(UniJSCallback callback) {
        if (mWifiManager != null) {
            mWifiListCallback = callback;
            mWifiManager.startScan();
        }
    }

    public void reconnect() {
        if (mWifiManager != null) {
            mWifiManager.reconnect();
        }
    }

    public void disconnect() {
        if (mWifiManager != null) {
            mWifiManager.disconnect();
        }
    }

    public boolean isWifi() {
        if (mWifiManager != null) {
            mWifiManager.getConfiguredNetworks();
        }
        return false;
    }


    /**
     * Returns an empty object for null input. The two optional names are added only when present.
     * wifiStandard and each information element's id and idExt are added only on API level R or
     * higher, and an empty element list omits informationElements.
     */
    public JSONObject convertToScanResult(ScanResult result) {
        JSONObject json = new JSONObject();
        if (result != null) {
            json.put("BSSID", result.BSSID);
            json.put("SSID", result.SSID);
            json.put("level", result.level);
            json.put("frequency", result.frequency);
            json.put("capabilities", result.capabilities);
            json.put("centerFreq0", result.centerFreq0);
            json.put("centerFreq1", result.centerFreq1);
            json.put("channelWidth", result.channelWidth);
            if (result.operatorFriendlyName != null) {
                json.put("operatorFriendlyName", result.operatorFriendlyName.toString());
            }
            if (result.venueName != null) {
                json.put("venueName", result.venueName.toString());
            }
            json.put("is80211mcResponder", result.is80211mcResponder());
            json.put("isPasspointNetwork", result.isPasspointNetwork());
            json.put("timestamp", result.timestamp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                json.put("wifiStandard", result.getWifiStandard());
                List<ScanResult.InformationElement> list = result.getInformationElements();
                if (list != null && list.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (ScanResult.InformationElement info : list) {
                        JSONObject infoJson = new JSONObject();
                        infoJson.put("id", info.getId());
                        infoJson.put("idExt", info.getIdExt());
                        array.add(infoJson);
                    }
                    json.put("informationElements", array);
                }
            }

        }
        return json;
    }


    private WifiConfiguration getWifiConfiguration(String ssid) {
        if (mWifiManager != null) {
            mWifiManager.getConfiguredNetworks();
        }
        return null;
    }

    /**
     * Keeps only entries with a non-empty BSSID and SSID, drops later entries whose BSSID is
     * already kept, then sorts by signal level in ascending order. For example, levels -70, -50,
     * -80 come out as -80, -70, -50, so the weakest network is first.
     */
    private List<ScanResult> handleScanResults(List<ScanResult> wifiList) {
        List<ScanResult> tempList = new ArrayList<>();
        if (wifiList != null && wifiList.size() > 0) {
            for (ScanResult item : wifiList) {
                if (!TextUtils.isEmpty(item.BSSID) && !TextUtils.isEmpty(item.SSID)
                        && !isHasScanResult(tempList, item.BSSID)) {
                    tempList.add(item);
                }
            }
        }

        Collections.sort(tempList, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult s1, ScanResult s2) {
                return s1.level > s2.level ? 1 : (s1.level < s2.level ? -1 : 0);
            }
        });
        return tempList;
    }

    private boolean isHasScanResult(List<ScanResult> wifiList, String BSSID) {
        if (wifiList != null && wifiList.size() > 0 && BSSID != null) {
            for (ScanResult item : wifiList) {
                if (BSSID.equals(item.BSSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Rescans every 10 seconds until stopScan() removes it
    private Runnable mResultRunnable = new Runnable() {
        @Override
        public void run() {
            // The run is always rescheduled, even when mWifiManager is null, so only stopScan ends
            // the loop.
            if (mWifiManager != null) {
                mWifiManager.startScan();
            }
            mTaskHandler.postDelayed(this, 10000L);
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                List<ScanResult> scanResult = handleScanResults(mWifiManager.getScanResults());
                JSONArray scanResultArray = new JSONArray();
                for (ScanResult item : scanResult) {
                    JSONObject scanResultJson = convertToScanResult(item);
                    scanResultArray.add(scanResultJson);
                }
                // The keep-alive callback stays registered, so each later scan also reaches it.
                if (mScanWifiListCallback != null) {
                    mScanWifiListCallback.invokeAndKeepAlive(scanResultArray);
                }
                // Clearing the callback after invoke means getScanResults delivers at most once;
                // both callbacks receive the same array.
                if (mWifiListCallback != null) {
                    mWifiListCallback.invoke(scanResultArray);
                    mWifiListCallback = null;
                }
            }
        }
    };

}
