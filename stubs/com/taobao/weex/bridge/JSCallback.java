/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Answers JS once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
