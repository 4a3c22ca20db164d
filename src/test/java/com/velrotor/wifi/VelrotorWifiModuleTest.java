/*
 * Tests VelrotorWifiModule under Robolectric: permission requests and their answers, the Wi-Fi
 * radio, scans, the settings screen and the current SSID. setUp clears the static instance field
 * of VelrotorWifiManager and PermissionUtil by reflection before building a new activity and
 * module. Permission replies reach the module by hand through answer(). Scan results and
 * connection state are set on the WifiManager and ConnectivityManager shadows, and delayed work
 * runs by idling the main looper.
 */
package com.velrotor.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrinia.loywf.Answers;
import com.velrotor.wifi.util.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelrotorWifiModuleTest {

    /**
     * The four permissions in the order the module requests them; the results passed to answer()
     * line up with this order.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE};
    /**
     * G and D stand for one permission's granted or denied result in answer() calls.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    private Activity page;
    private VelrotorWifiModule module;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // Both singletons bind to the first context of the process; each test starts them anew.
        for (Class<?> singleton : new Class<?>[]{VelrotorWifiManager.class, PermissionUtil.class}) {
            // Each class must have a field named instance; setAccessible lets the test reset it to
            // null even when it is private.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = Answers.onPage(new VelrotorWifiModule(), page);
        wifi = (WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Replies with the newest request's own code and permissions, so the module treats the reply
     * as its own.
     */
    private ShadowActivity.PermissionsRequest answer(Answers answers, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void checkPermissionAsksOnceAndAnswersTheUsersChoice() throws Exception {
        Answers answers = new Answers();
        // The shadow app starts with none of the permissions, so the first check has to ask.
        module.checkPermission(answers);
        ShadowActivity.PermissionsRequest request = answer(answers, G, G, G, G);
        assertEquals(0x27, request.requestCode);
        assertEquals(Arrays.asList(ALL), Arrays.asList(request.requestedPermissions));
        assertEquals("{\"result\":true,\"msg\":\"\"}", answers.nextObject().toJSONString());
        // invoked being 1 shows that the answer released the callback through invoke().
        assertEquals(1, answers.invoked);

        // Once the permissions are held, a second check answers true without asking again: the
        // last request is still the earlier one.
        shadowOf(page.getApplication()).grantPermissions(ALL);
        Answers held = new Answers();
        module.checkPermission(held);
        assertEquals(true, held.nextObject().get("result"));
        assertSame(request, shadowOf(page).getLastRequestedPermission());
    }

    @Test
    public void theFirstDeniedPermissionDecidesTheAnswer() throws Exception {
        Answers answers = new Answers();
        module.checkPermission(answers);
        // A result under another request code is ignored, so nothing is answered yet.
        module.onRequestPermissionsResult(1, ALL, new int[]{D, D, D, D});
        assertTrue("another request code is not ours", answers.isEmpty());
        // Only coarse location denied gives false with a fixed location message; the later case,
        // with both Wi-Fi permissions denied, gives false with an empty message.
        answer(answers, G, D, G, G);
        assertEquals("{\"result\":false,\"msg\":\"定位权限被禁止啦！\"}", answers.nextObject().toJSONString());

        module.checkPermission(answers);
        answer(answers, G, G, D, D);
        JSONObject wifiDenied = answers.nextObject();
        assertEquals(false, wifiDenied.get("result"));
        assertEquals("", wifiDenied.get("msg"));
    }

    @Test
    public void setWifiEnabledTurnsTheRadio() {
        module.setWifiEnabled(false);
        assertFalse(module.isWifiEnabled());
        module.setWifiEnabled(true);
        assertTrue(module.isWifiEnabled());
    }

    /**
     * Every result sits on 2412 MHz and carries no information elements.
     */
    private static ScanResult scanResult(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = 2412;
        result.informationElements = new ScanResult.InformationElement[0];
        return result;
    }

    private void scanFinds(ScanResult... results) {
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    private static List<String> bssids(Object answer) {
        List<String> bssids = new ArrayList<>();
        for (Object item : (JSONArray) answer) {
            bssids.add(((JSONObject) item).getString("BSSID"));
        }
        return bssids;
    }

    @Test
    public void getWifiListAnswersTheNextScanOnceFilteredDeduplicatedAndWeakestFirst() throws Exception {
        // Expected trace: b3 (empty SSID) and Hidden (empty BSSID) are dropped, and Home and
        // Home-5G share b1, so one entry is kept, with Home's SSID and -40. The rest then order
        // weakest first: Office -70, Cafe -55, Home -40.
        scanFinds(scanResult("Home", "b1", -40), scanResult("Office", "b2", -70), scanResult("Home-5G", "b1", -45),
                scanResult("", "b3", -60), scanResult("Hidden", "", -50), scanResult("Cafe", "b4", -55));
        Answers answers = new Answers();
        module.getWifiList(answers);
        // Idling the main looper delivers the scan result that the module waits for.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray list = (JSONArray) answers.next();
        assertEquals(Arrays.asList("b2", "b4", "b1"), bssids(list));
        JSONObject home = list.getJSONObject(2);
        assertEquals("Home", home.getString("SSID"));
        assertEquals(-40, home.getIntValue("level"));
        assertEquals(2412, home.getIntValue("frequency"));
        assertEquals(1, answers.invoked);

        // A second getWifiList must not answer the first callback again.
        module.getWifiList(new Answers());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a one-shot callback is answered once", answers.isEmpty());
    }

    @Test
    public void startScanAnswersEveryTenSecondsUntilStopScan() throws Exception {
        scanFinds(scanResult("Home", "b1", -40));
        Answers answers = new Answers();
        module.startScan(new JSONObject(), answers);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b1"), bssids(answers.next()));
        // Ten seconds of looper time bring the next periodic answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("b1"), bssids(answers.next()));
        // invoked stays 0 because these answers keep the callback alive rather than releasing it.
        assertEquals(0, answers.invoked);

        module.stopScan();
        // After stopScan, thirty more seconds bring nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void goWifiSettingOpensTheSystemWifiSettings() {
        module.goWifiSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
    }

    private void connectTo(byte[] ssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiSsid.fromBytes takes raw bytes, so a name that is not valid UTF-8 can be set.
        info.setSSID(WifiSsid.fromBytes(ssid));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is always CONNECTED here; only the connected flag varies.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private static final byte[] HOME = "HomeNet".getBytes(StandardCharsets.UTF_8);

    @Test
    public void getCurrentSsidAnswersTheConnectedNetworkWithoutQuotes() throws Exception {
        // All permissions are granted up front, so getCurrentSsid needs no request; the final
        // assertion checks that none was made.
        shadowOf(page.getApplication()).grantPermissions(ALL);
        Answers answers = new Answers();
        wifi.setWifiEnabled(true);
        connectTo(HOME, true);
        module.getCurrentSsid(answers);
        assertEquals("HomeNet", answers.next());

        // A name that is not UTF-8 comes as hex, without quotes, and stays whole.
        connectTo(new byte[]{(byte) 0xff, (byte) 0xfe}, true);
        module.getCurrentSsid(answers);
        assertEquals("fffe", answers.next());

        // A disconnected network and a disabled radio both answer an empty string.
        connectTo(HOME, false);
        module.getCurrentSsid(answers);
        assertEquals("", answers.next());
        connectTo(HOME, true);
        wifi.setWifiEnabled(false);
        module.getCurrentSsid(answers);
        assertEquals("", answers.next());
        assertNull(shadowOf(page).getLastRequestedPermission());
    }
}
