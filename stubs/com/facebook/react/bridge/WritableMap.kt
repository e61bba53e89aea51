/*
 * Stand-in for React Native's WritableMap (React Native's bridge can't run on a JVM): a map that
 * a module fills and the JS side reads with toHashMap.
 */
package com.facebook.react.bridge

interface WritableMap {
    fun putDouble(key: String, value: Double)

    fun putInt(key: String, value: Int)

    fun putString(key: String, value: String?)

    fun toHashMap(): HashMap<String, Any?>
}
