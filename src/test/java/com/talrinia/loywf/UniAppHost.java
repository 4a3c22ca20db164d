/*
 * Loads every native plug-in listed in the assets config under Robolectric, replays a script of
 * calls against them, and prints what they return and answer. run() builds one activity and one
 * WXSDKInstance shared by all modules. For each plug-in it runs any hooks class on the application
 * before creating that plug-in's modules, which it registers by JS name. Each script line then
 * goes to call(), device() or a wait. After every line, answerPermissions() settles any new
 * permission request and the main looper is idled, so posted work and callbacks run before the
 * next line.
 */
package com.talrinia.loywf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.weex.AppHookProxy;

/**
 * The start: plays the uni-app host's part under Robolectric. It loads the plug-ins that
 * src/main/assets/dcloud_uniplugins.json lists onto one page and runs a file of calls
 * (-Dcalls=..., default examples/calls.txt), one a line:
 * <pre>
 * JSName method [JSON array of arguments]   callback arguments are labels
 * wait ms                                   lets time pass for threads and the main looper
 * device wifi {"enabled":..,"ssid":..,"connected":..}
 * device scan [{"SSID":..,"BSSID":..,"level":..,"frequency":..}, ...]
 * device permissions grant|deny             how the user answers permission requests
 * device echo port                          a loopback UDP peer that sends each datagram back
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /**
     * Maps JS name to module in load order. A later plug-in with the same name replaces the
     * earlier module but keeps its place. answerPermissions visits modules in this order.
     */
    private final Map<String, WXModule> modules = new LinkedHashMap<>();
    private Activity page;
    /**
     * How the simulated user answers the next permission request; it grants until a device
     * permissions line says otherwise.
     */
    private boolean grant = true;
    /**
     * The last request already answered, so a request stays answered once even though it remains
     * the shadow's last request on later lines.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(page);
        JSONObject config = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json"));
        for (Object item : config.getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) item;
            String hooksClass = plugin.getString("hooksClass");
            if (hooksClass != null) {
                // A hooks class needs a no-argument constructor that can be called from here.
                Object hooks = Class.forName(hooksClass).getDeclaredConstructor().newInstance();
                Application application = page.getApplication();
                // Any hooks class that is not a UniAppHookProxy is cast to AppHookProxy, so a
                // class of neither type ends the run with ClassCastException.
                if (hooks instanceof UniAppHookProxy) {
                    ((UniAppHookProxy) hooks).onCreate(application);
                } else {
                    ((AppHookProxy) hooks).onCreate(application);
                }
                System.out.println("hooks " + hooksClass + " created");
            }
            for (Object entry : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) entry;
                WXModule created = (WXModule) Class.forName(module.getString("class")).getDeclaredConstructor().newInstance();
                // Every module gets the shared instance, and a UniModule also gets it as
                // mUniSDKInstance, so all modules see the same page.
                created.mWXSDKInstance = instance;
                if (created instanceof UniModule) {
                    ((UniModule) created).mUniSDKInstance = instance;
                }
                modules.put(module.getString("name"), created);
                System.out.println("module " + module.getString("name") + " = " + module.getString("class"));
            }
        }
        // The script path comes from the calls system property. Each line is trimmed, and blank
        // lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting into at most three words keeps the JSON in the third word whole despite
            // its spaces: device wifi {"enabled": true} gives device, wifi and the object text.
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("wait")) {
                // The real sleep lets module threads run; idleFor then advances the main looper's
                // clock by the same time, so delayed posts that fall due in it run.
                Thread.sleep(Long.parseLong(words[1]));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else if (words[0].equals("device")) {
                // A device line with no value passes an empty string.
                device(words[1], words.length > 2 ? words[2] : "");
            } else {
                // With no argument array, the method gets null for each parameter.
                call(words[0], words[1], words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray());
            }
            // Runs after every line, so a request that a call has just made is answered before the
            // next line.
            answerPermissions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void call(String name, String methodName, JSONArray arguments) throws Exception {
        WXModule module = modules.get(name);
        Method method = null;
        // An unknown module name leaves nothing to search. If several public methods match the
        // name and carry a JS annotation, the loop keeps the last one getMethods returns.
        for (Method candidate : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName)
                    && (candidate.isAnnotationPresent(JSMethod.class) || candidate.isAnnotationPresent(UniJSMethod.class))) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println(name + " has no JS method " + methodName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // Arguments line up by position. Parameters beyond the array get null, and extra arguments
        // are ignored.
        for (int i = 0; i < types.length; i++) {
            values[i] = i < arguments.size() ? arguments.get(i) : null;
            // A non-null argument for a callback parameter is a label and becomes a Callback that
            // prints as Module.method label; a null stays null.
            if ((types[i] == JSCallback.class || types[i] == UniJSCallback.class) && values[i] != null) {
                values[i] = new Callback(name + "." + methodName + " " + values[i]);
            }
        }
        Object result = method.invoke(module, values);
        if (method.getReturnType() != void.class) {
            System.out.println(name + "." + methodName + " returned " + JSON.toJSONString(result));
        }
        // getNextStartedActivity takes the intent off the shadow's list, so each started activity
        // is reported once.
        Intent started = shadowOf(page).getNextStartedActivity();
        if (started != null) {
            System.out.println(name + "." + methodName + " started " + started.getAction());
        }
    }

    private void device(String what, String value) throws Exception {
        WifiManager wifi = (WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (what.equals("wifi")) {
            // wifi sets the radio, the connection's SSID and a Wi-Fi NetworkInfo whose detailed
            // state and connected flag both follow connected.
            JSONObject state = JSON.parseObject(value);
            wifi.setWifiEnabled(state.getBooleanValue("enabled"));
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(state.getString("ssid"));
            shadowOf(wifi).setConnectionInfo(info);
            boolean connected = state.getBooleanValue("connected");
            ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, connected));
        } else if (what.equals("scan")) {
            List<ScanResult> results = new ArrayList<>();
            for (Object item : JSON.parseArray(value)) {
                JSONObject json = (JSONObject) item;
                ScanResult result = new ScanResult();
                result.SSID = json.getString("SSID");
                result.BSSID = json.getString("BSSID");
                result.level = json.getIntValue("level");
                result.frequency = json.getIntValue("frequency");
                // Each scan result carries one information element holding the SSID's UTF-8 bytes.
                result.informationElements = new ScanResult.InformationElement[]{
                        new ScanResult.InformationElement(0, 0, result.SSID.getBytes(StandardCharsets.UTF_8))};
                results.add(result);
            }
            shadowOf(wifi).setScanResults(results);
        } else if (what.equals("permissions")) {
            // Any value other than grant means deny.
            grant = value.equals("grant");
        } else if (what.equals("echo")) {
            // Bound only to loopback on the given port. The thread sends each datagram back to the
            // address it came from until the socket throws, and as a daemon it does not keep the
            // JVM alive.
            final DatagramSocket socket = new DatagramSocket(Integer.parseInt(value), InetAddress.getLoopbackAddress());
            Thread echo = new Thread(() -> {
                byte[] buffer = new byte[65536];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        socket.send(packet);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            echo.setDaemon(true);
            echo.start();
        }
    }

    /** Answers the page's newest permission request as the user would, then tells every module. */
    private void answerPermissions() {
        // Only the newest request is seen, so if one line made two requests, only the later one is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // PERMISSION_GRANTED is 0, so the zero-filled array already says granted for every entry;
        // only a denial has to fill it.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The shadow application's permission state changes too, so later permission checks
            // agree with the answer.
            shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(page.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        System.out.println("permissions " + (grant ? "granted: " : "denied: ") + Arrays.toString(request.requestedPermissions));
        // Every module gets the result, not only the one that asked, so each has to recognise its
        // own request by the code.
        for (WXModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private static String read(String path) throws Exception {
        // The path is resolved against the working directory.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Prints every answer that a module gives on a callback. */
    private static class Callback implements JSCallback, UniJSCallback {

        private final String label;

        Callback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            // Both methods print the same way, so the output doesn't show whether the module
            // released the callback.
            invokeAndKeepAlive(data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            System.out.println(label + ": " + JSON.toJSONString(data));
        }
    }
}
