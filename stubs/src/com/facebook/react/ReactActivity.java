// Stand-in for React Native 0.20's ReactActivity, the host of the JS app. No JS engine runs here: when
// created it builds the ReactApplicationContext, creates the native modules and view managers of
// getPackages(), keeps them by getName() for the JS side to look up, and records the bundle it would run.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private ReactApplicationContext reactContext;
    private String loadedBundleFile;

    protected abstract String getMainComponentName();

    protected abstract List<ReactPackage> getPackages();

    /** The bundle to run; null runs the one packed in the app's assets. */
    protected String getJSBundleFile() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
        loadedBundleFile = getJSBundleFile();
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public ViewManager getViewManager(String name) {
        return viewManagers.get(name);
    }

    @SuppressWarnings("unchecked")
    public View createView(String managerName) {
        return getViewManager(managerName).createView(new ThemedReactContext(reactContext, this));
    }

    public String getLoadedBundleFile() {
        return loadedBundleFile;
    }
}
