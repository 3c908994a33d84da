/*
 * React Native module, registered as CacheManager, that reports to JavaScript the size in bytes of
 * the RKStorage database file at a fixed app data path.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;

public class CacheManager extends ReactContextBaseJavaModule{
    ReactApplicationContext rContext;
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public CacheManager(ReactApplicationContext reactContext){
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName(){
        return "CacheManager";
    }

    @ReactMethod
    public void getCacheSize(Callback callback){
        String filePath = "/data/data/com.ixvonia.flowshare/databases/RKStorage";
        File file = new File(filePath);
        long fileSize = 0;
        try {
            if (!file.isDirectory() && file.exists()) {
                fileSize = file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小","获取失败!");
        }

        callback.invoke(null, Long.toString(fileSize));
    }
}
