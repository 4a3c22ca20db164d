/*
 * Exposes Wi-Fi operations to uni-app JavaScript. The Wi-Fi methods forward to the shared
 * VelrotorWifiManager, which is created from the module's context on first use. The permission
 * check and the SSID lookup go through the PermissionUtil singleton, which is also passed the
 * activity's permission results.
 */
package com.velrotor.wifi;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.wifi.util.NetStateUtil;
import com.velrotor.wifi.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class VelrotorWifiModule extends UniModule {

	/**
	 * Passes the permission results to PermissionUtil after the base class has handled them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * When the context is not an Activity, nothing happens and the callback never fires. Otherwise
	 * the callback gets an object with the result and msg from the permission check.
	 */
	@UniJSMethod
	public void checkPermission(final UniJSCallback jsCallback) {
		if (mWXSDKInstance.getContext() instanceof Activity) {
			Activity act = (Activity) mWXSDKInstance.getContext();
			PermissionUtil.getInstance().checkPermission(act, new PermissionUtil.OnPermissionListener() {
				@Override
				public void onCompleted(boolean result, String msg) {
					if (jsCallback != null) {
						JSONObject json = new JSONObject();
						json.put("result", result);
						json.put("msg", msg);
						jsCallback.invoke(json);
					}
				}
			});
		}
	}

	/**
	 * Runs off the UI thread and returns its boolean directly; it returns false while the manager
	 * holds no WifiManager.
	 */
	@UniJSMethod(uiThread = false)
	public boolean isWifiEnabled() {
		return VelrotorWifiManager.getInstance(mUniSDKInstance.getContext()).isWifiEnabled();
	}

	@UniJSMethod
	public void setWifiEnabled(boolean enabled) {
		VelrotorWifiManager.getInstance(mUniSDKInstance.getContext()).setWifiEnabled(enabled);
	}

	@UniJSMethod
	public void getWifiList(UniJSCallback callback) {
		VelrotorWifiManager.getInstance(mUniSDKInstance.getContext()).getScanResults(callback);
	}

	@UniJSMethod
	public void startScan(JSONObject json, UniJSCallback callback) {
		VelrotorWifiManager.getInstance(mUniSDKInstance.getContext()).startScan(json, callback);
	}

	@UniJSMethod
	public void stopScan() {
		VelrotorWifiManager.getInstance(mUniSDKInstance.getContext()).stopScan();
	}

	@UniJSMethod
	public void goWifiSetting() {
		mUniSDKInstance.getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * The SSID is read whatever the permission result is. The callback never fires when the
	 * context is not an Activity.
	 */
	@UniJSMethod
	public void getCurrentSsid(final UniJSCallback jsCallback) {
		if (mUniSDKInstance.getContext() instanceof Activity) {
			Activity act = (Activity) mUniSDKInstance.getContext();
			PermissionUtil.getInstance().checkPermission(act, new PermissionUtil.OnPermissionListener() {
				@Override
				public void onCompleted(boolean result, String msg) {
					String ssid = NetStateUtil.getSSID(mUniSDKInstance.getContext());
					if (jsCallback != null) {
						jsCallback.invoke(ssid);
					}
				}
			});
		}
	}
}
