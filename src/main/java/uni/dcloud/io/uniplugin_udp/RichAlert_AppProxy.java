/*
 * An application startup hook for the plugin, whose onCreate runs no code.
 */
package uni.dcloud.io.uniplugin_udp;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

/**
 * uni-app 应用初始化，可以放置一些初始化接口等
 */
public class RichAlert_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {

    }
}
