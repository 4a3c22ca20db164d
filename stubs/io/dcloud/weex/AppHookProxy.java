/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {

    void onCreate(Application application);
}
