/* Stand-in for React Native's bridge, which the registry does not serve: only the members that this app calls. */
package com.facebook.react.bridge;

/** Thrown when a map is asked for a key that it does not hold. */
public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String name) {
        super(name);
    }
}
