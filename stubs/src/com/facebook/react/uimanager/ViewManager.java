// Stand-in for React Native 0.20's ViewManager: creates a view for the JS side and sets its props
// through the manager's @ReactProp methods, as React Native's UI manager does.
package com.facebook.react.uimanager;

import android.view.View;

import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void updateProperty(T view, String name, Object value) throws Exception {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(this, view, value);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactProp " + name + " in " + getName());
    }
}
