/* Stand-in for React Native's bridge, which the registry does not serve: only the members that this app calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map for the JavaScript side, kept in a plain map in the order its keys were put. */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
        if (!containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        // A value of another type throws ClassCastException here, not React Native's
        // UnexpectedNativeTypeException.
        return (String) get(name);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
