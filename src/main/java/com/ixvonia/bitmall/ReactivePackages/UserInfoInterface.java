/*
 * Lets the JS side store the current user id and lets native code read it back, both through one
 * key in the preference file of SharedPreferencesUtils.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

public class UserInfoInterface extends ReactContextBaseJavaModule {
    private static final String USER_ID = "userId";
    ReactApplicationContext rContext;

    public UserInfoInterface(ReactApplicationContext reactContext) {
        super(reactContext);
        rContext = reactContext;
    }

    @Override
    public String getName() {
        return "UserInfoInterface";
    }

    @ReactMethod
    public void setUserId(String userId) {
        // putString commits before returning, so getUserId sees the new id at once, as AppExample
        // prints right after setting it.
        SharedPreferencesUtils.putString(rContext, USER_ID, userId);
    }

    /**
     * The id that the JS side stored last, or "" before it stored one.
     */
    public static String getUserId(Context context) {
        return SharedPreferencesUtils.getString(context, USER_ID, "");
    }
}
