/*
 * Stand-in for React Native's DeviceEventManagerModule (React Native's bridge can't run on a JVM):
 * RCTDeviceEventEmitter is the JS side that the host attaches to receive device events.
 */
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
