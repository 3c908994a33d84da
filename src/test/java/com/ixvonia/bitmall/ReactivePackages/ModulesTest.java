/*
 * Checks the native modules and the line chart view manager by looking them up by name on a
 * MainActivity built by Robolectric, then calling them as the JS side would. Module results come
 * back through callbacks, which the call helper turns into a returned array while rejecting any
 * argument type the bridge could not pass. Other effects are read from what Robolectric records:
 * started intents, logs, posted notifications and the chart's data. The analytics test swaps
 * MobclickAgent for the Analytics shadow, whose static list of events it clears before each use.
 */
package com.ixvonia.bitmall.ReactivePackages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.github.mikephil.charting.charts.LineChart;
import com.ixvonia.bitmall.MainActivity;
import com.ixvonia.trafficdoctor.db.SQLiteHelper;
import com.ixvonia.trafficdoctor.model.AppModel;
import com.ixvonia.trafficdoctor.utils.TrafficUtils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/** The modules as the JS side reaches them: through the package that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity, taken
     * through create, start and resume by setup(), with its modules created afresh.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Calls method with a callback that, as the bridge does, takes only arguments that JS can receive. */
    private static Object[] call(Consumer<Callback> method) {
        // A one-slot array lets the lambda hand the arguments back. If the method never calls its
        // callback, the slot stays null and call returns null.
        Object[][] result = new Object[1][];
        method.accept(args -> {
            for (Object arg : args) {
                // Boxed numbers of any width pass as Number. A java.util.List or a plain Map
                // throws, so a module that hands such a value to its callback fails here and not
                // only on a device.
                if (!(arg == null || arg instanceof Boolean || arg instanceof Number || arg instanceof String
                        || arg instanceof WritableNativeMap || arg instanceof WritableNativeArray)) {
                    throw new RuntimeException("Cannot convert argument of type " + arg.getClass());
                }
            }
            // If the callback runs more than once, only the arguments of the last call are kept.
            result[0] = args;
        });
        return result[0];
    }

    @Test
    public void bundleVersion() {
        FBVersion version = (FBVersion) activity.getNativeModule("FBVersion");
        // The expected pair has null in the first slot and the version string in the second.
        assertArrayEquals(new Object[]{null, "2.0.0"}, call(version::getBundleVersion));
    }

    @Test
    public void cacheSize() throws Exception {
        CacheManager cache = (CacheManager) activity.getNativeModule("CacheManager");
        // the path the module reads, as on a device (the tests run as root)
        File storage = new File("/data/data/com.ixvonia.flowshare/databases/RKStorage");
        // mkdirs creates the whole missing directory chain. The path is absolute on the machine
        // running the tests.
        storage.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(storage)) {
            out.write(new byte[1234]);
        }
        // The file holds 1234 zero bytes, and its size comes back as the decimal string "1234".
        assertArrayEquals(new Object[]{null, "1234"}, call(cache::getCacheSize));
        storage.delete();
        // Once the file is gone, the size reads as "0" and no error argument is passed.
        assertArrayEquals(new Object[]{null, "0"}, call(cache::getCacheSize));
    }

    @Test
    public void flowInfoThatCannotBeReadGivesAnEmptyArray() {
        AppModel model = new AppModel();
        // getFormatTime gives "yyyy-MM-dd HH:mm:ss" (19 chars). Keeping 16 drops ":ss", and that
        // seconds-less time is the part the module cannot read.
        model.setTime(TrafficUtils.getFormatTime(System.currentTimeMillis()).substring(0, 16)); // no seconds
        model.setPackageName("com.ixvonia.flowshare");
        model.setMobile(1000);
        SQLiteHelper.getInstance(activity).insertTrafficData(List.of(model));
        FBFlowInfoInterface flow = (FBFlowInfoInterface) activity.getNativeModule("FBFlowInfoInterface");
        // The range runs from 0 to now in seconds, so the stored row falls inside it. The empty
        // result therefore comes from the unreadable time and not from the range.
        Object[] result = call(callback -> flow.getFlowInfo(0, System.currentTimeMillis() / 1000, callback));
        assertEquals(0, ((WritableNativeArray) result[0]).size());
    }

    @Test
    public void openQQGroupLink() {
        ((FBFlowInfoInterface) activity.getNativeModule("FBFlowInfoInterface")).openURL("ignored");
        // This holds the intent the module started. If none was started it is null, and the next
        // line fails with a NullPointerException.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Only the scheme and path prefix are checked, not the query that follows.
        assertTrue(started.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
    }

    @Test
    public void pushTagsAndAlias() {
        FBJPushInterface push = (FBJPushInterface) activity.getNativeModule("FBJPushInterface");
        WritableNativeArray tags = new WritableNativeArray();
        tags.pushString("vip");
        tags.pushString("android");
        // The tags are pushed as "vip" then "android" but are logged as "[android, vip]", so the
        // set handed to JPush iterates alphabetically rather than in push order.
        push.setTags(tags);
        // A null array reaches JPushInterface as null, logged "tags=null", not as an empty set.
        push.setTags(null);
        push.setAlias("user42");
        List<String> logged = new ArrayList<>();
        // The JPushInterface stub logs under this tag. ShadowLog keeps the entries in call order,
        // which the expected list relies on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPushInterface")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("tags=[android, vip]", "tags=null", "alias=user42"), logged);
    }

    @Test
    public void flowScoreNotification() {
        ((FlowScoreService) activity.getNativeModule("FlowScoreService")).setFlowScore(87.6f);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the first posted notification; if none was posted, get(0) throws.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("流量评分：88", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(shadows = ModulesTest.Analytics.class, instrumentedPackages = "com.umeng.analytics")
    public void analyticsEvents() {
        // events is static and outlives each test, so it is emptied before use.
        Analytics.events.clear();
        UmengSocialManager umeng = (UmengSocialManager) activity.getNativeModule("UmengSocialManager");
        umeng.eventID("open");
        // After the event id come alternating keys and values. Here two pairs give the map
        // {channel=wechat, page=home}.
        umeng.eventAttributes("share", "channel", "wechat", "page", "home");
        umeng.eventAttributesAndroid1("tab", "name", "flow");
        // The int 88 arrives in the String-to-String map as "88", and at 134 true arrives as
        // "true".
        umeng.eventAttributesAndroid2("score", "value", 88);
        umeng.eventAttributesAndroidBoolean("push", "enabled", true);
        assertEquals(List.of("open", "share {channel=wechat, page=home}", "tab {name=flow}", "score {value=88}", "push {enabled=true}"),
                Analytics.events);
    }

    @Test
    public void lineChartView() throws Exception {
        // The view comes from the manager registered as "LineChartViewManager", built with a
        // ThemedReactContext over the activity.
        LineChart chart = (LineChart) activity.createView("LineChartViewManager");
        WritableNativeArray datas = new WritableNativeArray();
        for (String[] point : new String[][]{{"12-01", "1.234"}, {"12-02", "0.5"}}) {
            WritableNativeMap item = new WritableNativeMap();
            item.putString("x", point[0]);
            item.putString("y", point[1]);
            datas.pushMap(item);
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putArray("datas", datas);
        // A null chartDatas leaves the chart with no data, as assertNull confirms.
        activity.getViewManager("LineChartViewManager").updateProperty(chart, "chartDatas", null);
        assertNull(chart.getData());
        activity.getViewManager("LineChartViewManager").updateProperty(chart, "chartDatas", map);
        // In the expected text the x labels are kept in order, and the y strings become entries
        // keyed by index, with "1.234" held as 1.23 and "0.5" as 0.5. All of them sit in one data
        // set under that label.
        assertEquals("x [12-01, 12-02], y [一周流量明细(MB) [0:1.23, 1:0.5]]", chart.getData().toString());
    }

    @Test
    public void userIdForTheReport() {
        ((UserInfoInterface) activity.getNativeModule("UserInfoInterface")).setUserId("u-1001");
        // The id is read back through a static method from the application context, so it outlives
        // the module instance. TrafficServiceTest relies on this when a report carries the user
        // id.
        assertEquals("u-1001", UserInfoInterface.getUserId(activity.getApplicationContext()));
    }

    /** Plays Umeng's analytics service, which can't run here: records each event that reaches it. */
    @Implements(MobclickAgent.class)
    public static class Analytics {
        /**
         * Filled by both onEvent overloads in call order. Being static, it is shared across tests.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public static void onEvent(Context context, String eventId) {
            events.add(eventId);
        }

        @Implementation
        public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
            // Copying into a TreeMap sorts the keys, so the recorded text does not depend on the
            // iteration order of the map the module built.
            events.add(eventId + " " + new TreeMap<>(attributes));
        }
    }
}
