/*
 * Stand-in for React Native's Arguments (React Native's bridge can't run on a JVM): creates the
 * maps that modules send to JS, held in insertion order.
 */
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = LinkedHashMap<String, Any?>()

        override fun putDouble(key: String, value: Double) { values[key] = value }

        override fun putInt(key: String, value: Int) { values[key] = value }

        override fun putString(key: String, value: String?) { values[key] = value }

        override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values)
    }
}
