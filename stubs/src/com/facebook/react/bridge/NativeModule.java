// Stand-in for React Native 0.20's NativeModule: a module that the JS side looks up by getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
