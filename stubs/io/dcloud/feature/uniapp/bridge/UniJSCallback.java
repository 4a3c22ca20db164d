/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    /** Answers JS once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
