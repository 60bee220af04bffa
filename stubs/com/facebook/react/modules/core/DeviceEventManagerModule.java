/* Stand-in for React Native's bridge, which the registry does not serve: only the members that this app calls. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side's emitter of device events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
