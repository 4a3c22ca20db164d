/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {

    /** The page that created this module; the host sets it. */
    public WXSDKInstance mWXSDKInstance;

    /** The host calls this on every module with the Activity's permission results. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
