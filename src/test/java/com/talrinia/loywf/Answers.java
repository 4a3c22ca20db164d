package com.talrinia.loywf;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/** A page's callback in the tests: keeps every answer that a module gives, in order. */
public class Answers implements JSCallback, UniJSCallback {

    /**
     * A blocking queue lets the test thread wait for answers that module threads give.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /** How many answers came through invoke(), which releases the callback. */
    public int invoked;

    /** Puts a module on a page with the given context, as the host does. */
    public static <T extends WXModule> T onPage(T module, Context context) {
        // The module also gets its instance set as mUniSDKInstance when it is a UniModule, so both
        // fields point at the same page.
        module.mWXSDKInstance = new WXSDKInstance(context);
        if (module instanceof UniModule) {
            ((UniModule) module).mUniSDKInstance = module.mWXSDKInstance;
        }
        return module;
    }

    @Override
    public void invoke(Object data) {
        // Only invoke counts, so tests can tell a one-shot answer from a kept-alive one.
        invoked++;
        answers.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add(data);
    }

    /** The next answer; fails when none comes within ten seconds. */
    public Object next() throws InterruptedException {
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    public JSONObject nextObject() throws InterruptedException {
        // Throws ClassCastException when the next answer is not a JSONObject.
        return (JSONObject) next();
    }

    public boolean isEmpty() {
        return answers.isEmpty();
    }
}
