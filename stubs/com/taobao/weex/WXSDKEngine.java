/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
