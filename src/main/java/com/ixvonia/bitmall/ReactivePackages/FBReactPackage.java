/*
 * Supplies React Native with seven native modules and one view manager, all created anew for the
 * ReactApplicationContext passed in.
 */
package com.ixvonia.bitmall.ReactivePackages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and views, as the JS side finds them under their getName().
 */
public class FBReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same context; MainActivityTest checks that each of these seven
        // names can be looked up.
        return Arrays.<NativeModule>asList(
                new CacheManager(reactContext),
                new FBFlowInfoInterface(reactContext),
                new FBJPushInterface(reactContext),
                new FBVersion(reactContext),
                new FlowScoreService(reactContext),
                new UmengSocialManager(reactContext),
                new UserInfoInterface(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The chart view manager takes no context, unlike the modules.
        return Arrays.<ViewManager>asList(new LineChartViewManager());
    }
}
