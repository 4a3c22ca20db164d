/*
 * Implements the uni-app hooks for application and sub-process creation; neither hook does any
 * work.
 */
package com.velrotor.wifi;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class VelrotorWifiAppProxy implements UniAppHookProxy {

	public void onCreate(Application application) {

	}

	public void onSubProcessCreate(Application application) {

	}
}
