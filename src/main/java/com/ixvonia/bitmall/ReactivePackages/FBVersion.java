/*
 * Returns the installed app's versionName to JavaScript through the FBVersion module, using an
 * error-first callback.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

public class FBVersion  extends ReactContextBaseJavaModule {
    ReactApplicationContext rContext;
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public FBVersion(ReactApplicationContext reactContext) {
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName() {
        return "FBVersion";
    }

    @ReactMethod
    public void getBundleVersion(Callback callback) {
        PackageManager manager = rContext.getPackageManager();
        String appVersion;
        try {
            PackageInfo info = manager.getPackageInfo(rContext.getPackageName(), 0);
            appVersion = info.versionName;
            callback.invoke(null, appVersion);
        }catch(PackageManager.NameNotFoundException e) {
            callback.invoke(e.getMessage());
            e.printStackTrace();
        }
    }

}
