/*
 * Runs TrafficService under Robolectric with faked traffic counters and a local GatewayServer. It
 * checks that two samples a minute apart store the per-minute growth, that FBFlowInfoInterface
 * reads that growth back, and that each sample sends a report carrying the stored user id. setUp
 * starts the gateway and resets the static state that would otherwise leak between tests:
 * Device.uidBytes and TrafficUtils.lastReportEndTime. tearDown destroys any service a test created
 * before stopping the gateway. The Device shadow answers per-UID receive bytes from a map keyed by
 * uid and reports zero sent bytes.
 */
package com.ixvonia.trafficdoctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.ixvonia.bitmall.MainActivity;
import com.ixvonia.bitmall.ReactivePackages.FBFlowInfoInterface;
import com.ixvonia.bitmall.ReactivePackages.UserInfoInterface;
import com.ixvonia.trafficdoctor.utils.TrafficUtils;

import gateway.GatewayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficServiceTest.Device.class)
public class TrafficServiceTest {
    /**
     * 1024 * 1024 fits in an int, so computing it as int before widening to long loses nothing.
     */
    private static final long MB = 1024 * 1024;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the key that Device.uidBytes must be filled under for the service to see this app's
     * traffic.
     */
    private final int uid = context.getApplicationInfo().uid;
    private final GatewayServer gateway = new GatewayServer();
    private ServiceController<TrafficService> controller;

    @Before
    public void setUp() throws Exception {
        gateway.start();
        Device.uidBytes.clear();
        // The field is static, so a value written by one test would otherwise reach the next.
        TrafficUtils.lastReportEndTime = "";
    }

    @After
    public void tearDown() {
        // The controller stays null when a test never built the service.
        if (controller != null) {
            controller.destroy();
        }
        gateway.stop();
    }

    /** The service as Android starts it, sampling once at start and again a minute later. */
    private void sampleTwiceAMinuteApart() {
        // The first sample sees 2 MB for the uid and 5 MB of mobile receive. The second sees 5 MB
        // and 8 MB, so both counters grow by 3 MB, the figure the tests expect.
        Device.uidBytes.put(uid, 2 * MB);
        // The setter takes an int, and 5 MB or 8 MB fit in one.
        ShadowTrafficStats.setMobileRxBytes((int) (5 * MB));
        controller = Robolectric.buildService(TrafficService.class).create();
        // Sampling runs on the service's own sampleThread, so its looper, not the main one, has to
        // be run.
        Looper sampleLooper = controller.get().sampleThread.getLooper();
        // idle() runs only what is already due, which is the first sample that create posted.
        shadowOf(sampleLooper).idle();
        Device.uidBytes.put(uid, 5 * MB);
        ShadowTrafficStats.setMobileRxBytes((int) (8 * MB));
        // Moving that looper's clock on one minute runs the delayed second sample.
        shadowOf(sampleLooper).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void sampleRecordsTheDeltaSinceTheLastMinute() {
        sampleTwiceAMinuteApart();
        String today = TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime());
        String end = TrafficUtils.getFormatTime(TrafficUtils.getTodayEndTime());
        JSONArray totals = TrafficUtils.getTotalInfo(context, today, end);
        // There is one row per sample, and row 1, from the second sample, holds the 3 MB growth.
        assertEquals(2, totals.length());
        assertEquals(3 * MB, totals.optJSONObject(1).optLong("mobile"));
        JSONObject total = TrafficUtils.getTotalFlowInfo(context, today, end);
        // The day's count equals that single 3 MB figure.
        assertEquals(3.0 * MB, total.optDouble("count"), 0);
    }

    @Test
    public void flowRankingAndTotalThroughTheModules() {
        sampleTwiceAMinuteApart();
        FBFlowInfoInterface flow = (FBFlowInfoInterface) Robolectric.buildActivity(MainActivity.class).setup().get()
                .getNativeModule("FBFlowInfoInterface");
        // The module takes seconds. The long division truncates before the result widens to
        // double.
        double begin = TrafficUtils.getTodayStartTime() / 1000;
        double end = TrafficUtils.getTodayEndTime() / 1000;
        Object[][] result = new Object[2][];
        // The results are read right after these calls, so the test relies on both callbacks
        // running synchronously.
        flow.getFlowInfo(begin, end, args -> result[0] = args);
        flow.getFlowCount(begin, end, args -> result[1] = args);

        WritableNativeMap app = (WritableNativeMap) ((WritableNativeArray) result[0][0]).get(0);
        assertEquals("com.ixvonia.flowshare", app.get("package"));
        // All the traffic was sampled today, so the day and week counts agree at 3 MB.
        assertEquals(3.0 * MB, app.get("todayCount"));
        assertEquals(3.0 * MB, app.get("weekCount"));
        WritableNativeMap count = (WritableNativeMap) result[1][0];
        assertEquals(3.0 * MB, count.get("count"));
        assertTrue((Double) count.get("timestamp") >= begin);
    }

    @Test
    public void reportReachesTheGatewayWithTheStoredUser() throws Exception {
        // A module built on a bare ReactApplicationContext stores the id before any sampling, and
        // the report still carries it, so the id lives beyond that module.
        new UserInfoInterface(new ReactApplicationContext(context)).setUserId("u-7");
        sampleTwiceAMinuteApart();
        // Each sample sends one report, so two samples give two reports, and index 1 is the
        // second.
        assertEquals(2, gateway.reports.size());
        JSONObject para = gateway.reports.get(1);
        assertEquals("u-7", para.getString("userId"));
        assertEquals("android", para.getString("platform"));
        assertTrue(para.getJSONArray("totalList").length() > 0);
        assertEquals("com.ixvonia.flowshare", para.getJSONArray("dataList").getJSONObject(0).getString("bundleId"));
        // The times have the fixed width "yyyy-MM-dd HH:mm:ss", so string order is time order.
        // After an accepted report the stored end time is past today's start.
        assertTrue(TrafficUtils.lastReportEndTime.compareTo(TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime())) > 0);
    }

    @Test
    public void refusedReportKeepsTheLastEndTime() {
        // The gateway now answers every report with status 500 and code 500.
        gateway.reportStatus = 500;
        // Starting from a known value makes any change to it visible.
        TrafficUtils.lastReportEndTime = TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime());
        String before = TrafficUtils.lastReportEndTime;
        controller = Robolectric.buildService(TrafficService.class).create();
        // Without advancing the clock, only the first sample runs.
        shadowOf(controller.get().sampleThread.getLooper()).idle();
        assertEquals(1, gateway.reports.size());
        // The end time is unchanged after the report was refused.
        assertEquals(before, TrafficUtils.lastReportEndTime);
    }

    /** Plays the device's per-UID traffic counters, which Robolectric does not give. */
    @Implements(TrafficStats.class)
    public static class Device extends ShadowTrafficStats {
        /**
         * Cleared in setUp. A uid with no entry reads as 0.
         */
        public static final Map<Integer, Long> uidBytes = new HashMap<>();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // With sent bytes fixed at 0, only received bytes count toward each uid's traffic.
            return 0;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            Long bytes = uidBytes.get(uid);
            // Unboxing a missing entry would throw a NullPointerException, hence the null check.
            return bytes == null ? 0 : bytes;
        }
    }
}
