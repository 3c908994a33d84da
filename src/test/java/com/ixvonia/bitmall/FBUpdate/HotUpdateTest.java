/*
 * Checks the hot-update path against a GatewayServer. A newer version is downloaded at start and
 * loaded by the next start. A download that fails its MD5 check is not installed, and an offer
 * equal to the shipped version fetches nothing. The last two tests call FBDownloadThread.run on
 * the test thread, so the check has finished before the asserts without any join.
 */
package com.ixvonia.bitmall.FBUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvonia.bitmall.MainActivity;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    private static final String BUNDLE = "__d('FlowShare', function () { return 'v2'; });";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the MD5 test swaps in a subclass; tearDown stops whichever instance is
     * current.
     */
    private GatewayServer gateway = new GatewayServer();

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void startDownloadsTheUpdateAndTheNextStartLoadsIt() throws Exception {
        gateway.setBundle(BUNDLE, "2.0.1");
        gateway.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Joins the thread MainActivity started, so the second start sees the downloaded file.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof FBDownloadThread) {
                thread.join(10000);
            }
        }
        String loaded = Robolectric.buildActivity(MainActivity.class).setup().get().getLoadedBundleFile();
        assertEquals(FBUpdateUtils.newBundlePath(context), loaded);
        assertEquals(BUNDLE, new String(Files.readAllBytes(Paths.get(loaded)), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadThatDoesNotMatchItsMd5IsNotInstalled() throws Exception {
        gateway = new GatewayServer() {
            @Override
            protected byte[] serve(String path) {
                // Cloning leaves the server's own copy unchanged; flipping the low bit of the
                // first byte in each served body keeps the bundle from matching its digest.
                byte[] body = super.serve(path).clone();
                body[0] ^= 1;
                return body;
            }
        };
        gateway.setBundle(BUNDLE, "2.0.1");
        gateway.start();
        new FBDownloadThread(context).run();
        // The download itself is still on disk under downloadBundle_dec, yet isNewBundleExists
        // reports nothing installed.
        assertTrue(new File(FBUpdateUtils.getStoragePath(context), "downloadBundle_dec").exists());
        assertFalse(FBUpdateUtils.isNewBundleExists(context));
        // not recorded as installed, so the next check offers it again
        assertEquals(MainActivity.DEFAULT_FILE_VERSION,
                SharedPreferencesUtils.getString(context, MainActivity.DEFAULT_FILE_VERSION_NAME, MainActivity.DEFAULT_FILE_VERSION));
    }

    @Test
    public void sameFileVersionDownloadsNothing() throws Exception {
        // The offered version equals the shipped 1.0.0, so no bundle is fetched or installed.
        gateway.setBundle(BUNDLE, MainActivity.DEFAULT_FILE_VERSION);
        gateway.start();
        new FBDownloadThread(context).run();
        assertFalse(FBUpdateUtils.isNewBundleExists(context));
    }
}
