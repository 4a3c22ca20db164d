/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
