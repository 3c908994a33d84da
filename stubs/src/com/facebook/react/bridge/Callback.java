// Stand-in for React Native 0.20's bridge Callback: the JS side's function, invoked with its arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
