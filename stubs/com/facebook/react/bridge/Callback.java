/* Stand-in for React Native's bridge, which the registry does not serve: only the members that this app calls. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
