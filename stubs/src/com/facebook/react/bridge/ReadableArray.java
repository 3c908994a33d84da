// Stand-in for React Native 0.20's ReadableArray: an array handed over from the JS side.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
