// Stand-in for React Native 0.20's ReactContextBaseJavaModule: the base of a native module built on the app's context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
