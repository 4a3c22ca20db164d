/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {

    /** The page that created this module; the host sets it to the same instance as mWXSDKInstance. */
    public WXSDKInstance mUniSDKInstance;
}
