/*
 * Checks MainActivity under Robolectric. A start registers every native module and the chart view
 * manager and starts TrafficService. A bundle file at newBundlePath is loaded instead of the asset
 * bundle. Share requests reach the receiver only until the activity is destroyed.
 */
package com.ixvonia.bitmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.ReactivePackages.UmengSocialManager;
import com.ixvonia.trafficdoctor.service.TrafficService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheModulesAndStartsTheServices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[]{"CacheManager", "FBFlowInfoInterface", "FBJPushInterface", "FBVersion",
                "FlowScoreService", "UmengSocialManager", "UserInfoInterface"}) {
            // The name is the assert message, so a failure names the module that is absent.
            assertNotNull(name, activity.getNativeModule(name));
        }
        assertNotNull(activity.getViewManager("LineChartViewManager"));
        assertEquals(TrafficService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // Null means getJSBundleFile found no downloaded bundle at start and used the superclass
        // default.
        assertNull(activity.getLoadedBundleFile());
    }

    @Test
    public void startLoadsADownloadedBundle() throws Exception {
        String path = FBUpdateUtils.newBundlePath(RuntimeEnvironment.getApplication());
        // Creates the parent directories, which a fresh environment may not have.
        new File(path).getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(path)) {
            // The text is irrelevant; the file's existence alone decides what getJSBundleFile
            // returns.
            writer.write("bundle");
        }
        assertEquals(path, Robolectric.buildActivity(MainActivity.class).setup().get().getLoadedBundleFile());
    }

    @Test
    public void shareReachesTheReceiverUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UmengSocialManager umeng = (UmengSocialManager) controller.get().getNativeModule("UmengSocialManager");
        umeng.shareUrl("流量医生", "省流量", "http://share.example/x", "http://share.example/logo.png", true);
        // Idling the main looper lets the receiver handle the share, and it logs one line under
        // the UMSocialService tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("share title=流量医生, content=省流量, url=http://share.example/x, image=http://share.example/logo.png",
                ShadowLog.getLogsForTag("UMSocialService").get(0).msg);
        // destroy runs onDestroy, which unregisters the share receiver.
        controller.destroy();
        umeng.testShare();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one line: the share sent after destroy reached no receiver.
        assertEquals(1, ShadowLog.getLogsForTag("UMSocialService").size());
    }
}
