/*
 * Requests location and Wi-Fi permissions at runtime and reports the outcome through one listener
 * kept on a lazily created shared instance. checkPermission and checkAlwaysLocationPermission
 * collect the permissions not yet granted. If none are missing they call the listener at once with
 * true; otherwise they store it and start a system request under one request code. The host
 * activity must forward its permission results to onRequestPermissionsResult, which reports the
 * first denial or success to the stored listener. Because there is only one listener field, a
 * newer request replaces a pending one.
 */
package com.velrotor.wifi.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Called with true and an empty message on success, or with false and the message for the
     * first denied permission; that message is empty when getPermissionMsg has no text for the
     * permission.
     */
    public interface OnPermissionListener {
        void onCompleted(boolean granted, String message);
    }

    private static PermissionUtil instance;

    private PermissionUtil() {

    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static PermissionUtil getInstance() {
        if (instance == null)
            synchronized (PermissionUtil.class) {
                if (instance == null)
                    instance = new PermissionUtil();
            }
        return instance;
    }

    /**
     * Belongs to the latest request that actually went to the system, and it is never cleared
     * after use.
     */
    private OnPermissionListener mPermissionListener;

    public void checkPermission(Activity activity, OnPermissionListener listener) {
        String[] permissions = null;
        // A null activity skips every check and falls through to report success.
        if (activity != null) {
            List<String> permissionList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CHANGE_WIFI_STATE);
            }


            if (permissionList.size() > 0) {
                // The listener is stored only on this path, because the answer arrives later
                // through onRequestPermissionsResult.
                mPermissionListener = listener;
                permissions = permissionList.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null)
            listener.onCompleted(true, "");
    }
    
    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        String[] permissions = null;
        // Background location is a separate permission from Android 10 (Q). On older versions this
        // method reports success at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity != null) {
            List<String> permissionList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (permissionList.size() > 0) {
                mPermissionListener = listener;
                permissions = permissionList.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null)
            listener.onCompleted(true, "");
    }
    
    public boolean grantedAlwaysLocation(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Below Q, background location comes with the foreground location grant, so it counts as
        // granted here.
        return true;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Another request code or an empty result array, as after a dismissed dialog, returns
        // without calling the listener at all.
        if (requestCode != PERMISSION_REQ_ID || grantResults == null || grantResults.length <= 0)
            return;

        // Stops at the first denied entry; for example, fine granted and coarse denied reports
        // false with the location message.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {  //如果没授权，直接将结果响应给对应方法

                if (mPermissionListener != null)
                    mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                return;
            }
        }
        if (mPermissionListener != null)
            mPermissionListener.onCompleted(true, "");
    }

    private String getPermissionMsg(String permission) {
        // Only the permissions listed here have text; ACCESS_WIFI_STATE, CHANGE_WIFI_STATE and
        // ACCESS_BACKGROUND_LOCATION, which this class requests, all fall to the empty string.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.BLUETOOTH)) {
            return "蓝牙权限被禁止啦！";
        }
        return "";
    }


    /**
     * Both request methods use this code, so a result cannot tell which one started the request.
     */
    private static final int PERMISSION_REQ_ID = 0x27;
}
