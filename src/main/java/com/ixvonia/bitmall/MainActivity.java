/*
 * Hosts the React Native screen named FlowShare and wires native services around it.
 * super.onCreate picks the bundle through getJSBundleFile, and only after that does onCreate start
 * the update download thread, start TrafficService and register the share receiver. onDestroy
 * unregisters the receiver, so the receiver is registered only while the activity lives.
 */
package com.ixvonia.bitmall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.ixvonia.bitmall.FBUpdate.FBDownloadThread;
import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.ReactivePackages.FBReactPackage;
import com.ixvonia.trafficdoctor.service.TrafficService;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactActivity {
    /**
     * The preference key of the installed bundle's version.
     */
    public static final String DEFAULT_FILE_VERSION_NAME = "fileVersion";
    /**
     * The version of the bundle that ships in the app's assets.
     */
    public static final String DEFAULT_FILE_VERSION = "1.0.0";

    /**
     * Copies the title, desc, url and logoUrl extras into the share service and opens the share
     * panel over this activity; an absent extra arrives as null.
     */
    private final BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
            mController.setShareTitle(intent.getStringExtra("title"));
            mController.setShareContent(intent.getStringExtra("desc"));
            mController.setTargetUrl(intent.getStringExtra("url"));
            mController.setShareImage(intent.getStringExtra("logoUrl"));
            mController.openShare(MainActivity.this, false);
        }
    };

    @Override
    protected String getMainComponentName() {
        return "FlowShare";
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new FBReactPackage());
    }

    @Override
    protected String getJSBundleFile() {
        // A downloaded bundle wins whenever one exists; startLoadsADownloadedBundle writes a file
        // at newBundlePath and sees it loaded.
        if (FBUpdateUtils.isNewBundleExists(this)) {
            return FBUpdateUtils.newBundlePath(this);
        }
        return super.getJSBundleFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already chosen this start's bundle, so what the thread downloads is
        // loaded only on the next start, as HotUpdateTest checks.
        new FBDownloadThread(this).start();
        startService(new Intent(this, TrafficService.class));
        // Only broadcasts with this action reach shareReceiver.
        registerReceiver(shareReceiver, new IntentFilter("com.ixvonia.FlowShare.Share"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(shareReceiver);
        super.onDestroy();
    }
}
