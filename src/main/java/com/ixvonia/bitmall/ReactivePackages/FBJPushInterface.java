/*
 * Lets JavaScript set this device's JPush tags and alias through JPushInterface, under the module
 * name FBJPushInterface.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.Set;
import java.util.TreeSet;

public class FBJPushInterface extends ReactContextBaseJavaModule {

    ReactApplicationContext rContext;

    public FBJPushInterface(ReactApplicationContext reactContext) {
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName() {
        return "FBJPushInterface";
    }

    @ReactMethod
    public void setTags (final ReadableArray tags) {
        Log.i("log","in JPush service alias 1 tags = " + tags);
        Set<String> tSet = null;
        if (tags != null) {
            tSet = new TreeSet<String>();
            for (int idx = 0; idx < tags.size(); ++idx) {
                tSet.add(tags.getString(idx));
            }
        }
        JPushInterface.setTags(rContext, tSet,null);
    }

    @ReactMethod
    public void setAlias(final String alias) {
        Log.i("log", "in JPush service alias = " + alias);
        JPushInterface.setAlias(rContext,alias,null);
    }
}
