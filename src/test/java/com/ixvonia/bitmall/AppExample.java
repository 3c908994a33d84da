/*
 * Runs the whole app once under Robolectric and prints what each step produces. It starts the
 * activity, calls each native module, samples traffic twice a minute apart from preset counters,
 * feeds a chart view, and loads a hot update on a second start. GatewayServer offers the update
 * and keeps the traffic reports it receives, and is stopped in finally whatever step fails. Order
 * matters: the counters must be set before the service is created, and the update thread must end
 * before the second start.
 */
package com.ixvonia.bitmall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.github.mikephil.charting.charts.LineChart;
import com.ixvonia.bitmall.FBUpdate.FBDownloadThread;
import com.ixvonia.bitmall.ReactivePackages.CacheManager;
import com.ixvonia.bitmall.ReactivePackages.FBFlowInfoInterface;
import com.ixvonia.bitmall.ReactivePackages.FBJPushInterface;
import com.ixvonia.bitmall.ReactivePackages.FBVersion;
import com.ixvonia.bitmall.ReactivePackages.FlowScoreService;
import com.ixvonia.bitmall.ReactivePackages.UmengSocialManager;
import com.ixvonia.bitmall.ReactivePackages.UserInfoInterface;
import com.ixvonia.trafficdoctor.service.TrafficService;
import com.ixvonia.trafficdoctor.service.TrafficServiceTest;
import com.ixvonia.trafficdoctor.utils.TrafficUtils;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: `mvn test -Dtest=AppExample`. Android runs under Robolectric, with the device's per-app
 * counters from TrafficServiceTest.Device; the gateway stand-in serves an update. The example then plays
 * the JS side, calling each module by name as NativeModules.<name>.<method>(...) would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficServiceTest.Device.class)
public class AppExample {
    /**
     * Prints the arguments a module hands back, as a JS callback would receive them.
     */
    private static final Callback PRINT = args -> System.out.println("  callback " + Arrays.toString(args));

    private static void show(String what) {
        System.out.println("JS> " + what);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GatewayServer gateway = new GatewayServer();
        // Version 2.0.1 differs from DEFAULT_FILE_VERSION 1.0.0, so the thread MainActivity starts
        // downloads this bundle; an equal version downloads nothing, as HotUpdateTest shows.
        gateway.setBundle("__d('FlowShare', function () { return 'hot update 2.0.1'; });", "2.0.1");
        gateway.start();
        try {
            // setup runs onCreate, which chooses the bundle before the download can finish, starts
            // TrafficService and registers the share receiver.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("started " + activity.getLocalClassName() + ", bundle " + activity.getLoadedBundleFile()
                    + " (null: the one in the assets), service " + shadowOf(activity.getApplication()).getNextStartedService());

            show("FBVersion.getBundleVersion");
            ((FBVersion) activity.getNativeModule("FBVersion")).getBundleVersion(PRINT);
            show("CacheManager.getCacheSize");
            ((CacheManager) activity.getNativeModule("CacheManager")).getCacheSize(PRINT);
            show("UserInfoInterface.setUserId('u-1001')");
            ((UserInfoInterface) activity.getNativeModule("UserInfoInterface")).setUserId("u-1001");
            // Read back through the static getter with the application context, from the same
            // preference file the module wrote to.
            System.out.println("  stored user id " + UserInfoInterface.getUserId(app));

            show("FBJPushInterface.setTags(['vip', 'android']), setAlias('u-1001')");
            FBJPushInterface push = (FBJPushInterface) activity.getNativeModule("FBJPushInterface");
            WritableNativeArray tags = new WritableNativeArray();
            tags.pushString("vip");
            tags.pushString("android");
            push.setTags(tags);
            push.setAlias("u-1001");
            // The JPush calls are seen through the log lines they leave under the JPushInterface
            // tag.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPushInterface")) {
                System.out.println("  JPush got " + item.msg);
            }

            show("UmengSocialManager.eventID('open'), eventAttributes('share', 'channel', 'wechat', 'page', 'home')");
            UmengSocialManager umeng = (UmengSocialManager) activity.getNativeModule("UmengSocialManager");
            umeng.eventID("open");
            umeng.eventAttributes("share", "channel", "wechat", "page", "home");
            System.out.println("  handed to MobclickAgent.onEvent");

            show("UmengSocialManager.shareUrl('流量医生', '省流量', 'http://share.example/invite', 'http://share.example/logo.png', true)");
            umeng.shareUrl("流量医生", "省流量", "http://share.example/invite", "http://share.example/logo.png", true);
            // Idling the main looper lets queued main-thread work, including the receiver's
            // handling of the share, run before the log is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSocialService")) {
                System.out.println("  " + item.msg);
            }

            show("FBFlowInfoInterface.openURL('qq')");
            FBFlowInfoInterface flow = (FBFlowInfoInterface) activity.getNativeModule("FBFlowInfoInterface");
            flow.openURL("qq");
            // openURL's launch is caught as the next started activity instead of opening anything.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            System.out.println("  started " + started + " " + started.getDataString());

            show("FlowScoreService.setFlowScore(87.6)");
            ((FlowScoreService) activity.getNativeModule("FlowScoreService")).setFlowScore(87.6f);
            // The first notification posted in this run is the score notification from
            // setFlowScore.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0);
            System.out.println("  notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            // Counters before the first sample: this app's uid has 1,000,000 bytes, mobile has
            // received 1,000,000 and the total 5,000,000. Transmit counts are zero, so only the
            // receive side moves.
            TrafficServiceTest.Device.uidBytes.put(app.getApplicationInfo().uid, 1_000_000L);
            ShadowTrafficStats.setMobileTxBytes(0);
            ShadowTrafficStats.setMobileRxBytes(1_000_000);
            ShadowTrafficStats.setTotalTxBytes(0);
            ShadowTrafficStats.setTotalRxBytes(5_000_000);
            // create runs onCreate, which starts the TrafficService thread and queues the first
            // sample on it.
            ServiceController<TrafficService> service = Robolectric.buildService(TrafficService.class).create();
            Looper sampleLooper = null;
            // Finds the sample looper by the thread name TrafficService gives it.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("TrafficService")) {
                    sampleLooper = looper;
                }
            }
            // Runs the first sample, which onCreate queued at once.
            shadowOf(sampleLooper).idle();
            // Between the samples the app and mobile counters rise by 2,500,000 (1,000,000 to
            // 3,500,000) and the total by 4,000,000 (5,000,000 to 9,000,000).
            TrafficServiceTest.Device.uidBytes.put(app.getApplicationInfo().uid, 3_500_000L);
            ShadowTrafficStats.setMobileRxBytes(3_500_000);
            ShadowTrafficStats.setTotalRxBytes(9_000_000);
            // Moving this looper's clock forward a minute fires the sampler a second time.
            shadowOf(sampleLooper).idleFor(Duration.ofMinutes(1));
            // Today's start and end, in the same string form the tables store, bound the totals
            // query.
            String today = TrafficUtils.getFormatTime(TrafficUtils.getTodayStartTime());
            String end = TrafficUtils.getFormatTime(TrafficUtils.getTodayEndTime());
            System.out.println("TrafficService sampled twice, a minute apart: totals " + TrafficUtils.getTotalInfo(app, today, end));

            // Whole seconds, because the milliseconds are divided as longs before widening to
            // double; now adds 60, reaching one minute past the current clock.
            double begin = TrafficUtils.getTodayStartTime() / 1000;
            double now = System.currentTimeMillis() / 1000 + 60;
            show("FBFlowInfoInterface.getFlowInfo(todayStart, now)");
            flow.getFlowInfo(begin, now, PRINT);
            show("FBFlowInfoInterface.getFlowCount(todayStart, now)");
            flow.getFlowCount(begin, now, PRINT);

            show("<LineChartViewManager chartDatas={{datas: [{x: '12-17', y: '1.234'}, {x: '12-18', y: '2.5'}]}} />");
            // createView builds the view the way React would for the LineChartViewManager tag.
            LineChart chart = (LineChart) activity.createView("LineChartViewManager");
            WritableNativeArray datas = new WritableNativeArray();
            for (String[] point : new String[][]{{"12-17", "1.234"}, {"12-18", "2.5"}}) {
                WritableNativeMap item = new WritableNativeMap();
                item.putString("x", point[0]);
                item.putString("y", point[1]);
                datas.pushMap(item);
            }
            WritableNativeMap chartDatas = new WritableNativeMap();
            chartDatas.putArray("datas", datas);
            // Sets the chartDatas prop as a render would, with x and y given as strings.
            activity.getViewManager("LineChartViewManager").updateProperty(chart, "chartDatas", chartDatas);
            System.out.println("  chart data " + chart.getData());

            // Destroying the service cancels the queued sampler, so no further report arrives
            // while the reports are printed.
            service.destroy();
            System.out.println("gateway received " + gateway.reports.size() + " reports; the last: " + gateway.reports.get(gateway.reports.size() - 1));
            // The sampler starts its next report from this value.
            System.out.println("lastReportEndTime " + TrafficUtils.lastReportEndTime);

            // The update thread is found by type among live threads and joined for up to ten
            // seconds, so the bundle is on disk before the second start.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof FBDownloadThread) {
                    thread.join(10000);
                }
            }
            // A new activity asks getJSBundleFile again and now gets the downloaded file, whose
            // text is printed.
            String bundle = Robolectric.buildActivity(MainActivity.class).setup().get().getLoadedBundleFile();
            System.out.println("second start loads " + bundle + ": " + new String(Files.readAllBytes(Paths.get(bundle)), "UTF-8"));
        } finally {
            // Stopping in finally keeps the server from outliving a failing step.
            gateway.stop();
        }
    }
}
