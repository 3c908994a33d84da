// Stand-in for React Native 0.20's ReadableMap: an object handed over from the JS side.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    ReadableArray getArray(String name);
}
