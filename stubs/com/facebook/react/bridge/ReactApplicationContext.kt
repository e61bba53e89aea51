/*
 * Stand-in for React Native's ReactApplicationContext (React Native's bridge can't run on a JVM):
 * the application's context plus the JS side that the host attaches and the activity it has in
 * front. Events reach only an attached JS side.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val jsModules = HashMap<Class<*>, Any>()

    /** Set by the host as activities come and go. */
    @Volatile var currentActivity: Activity? = null

    /** The host attaches the JS side of a JS module; null detaches it. */
    @Synchronized
    fun <T : Any> setJSModule(type: Class<T>, module: T?) {
        if (module == null) jsModules.remove(type) else jsModules[type] = module
    }

    @Synchronized
    fun hasActiveReactInstance(): Boolean = jsModules.isNotEmpty()

    @Synchronized
    fun <T : Any> getJSModule(type: Class<T>): T =
        type.cast(jsModules[type] ?: throw IllegalStateException("no JS module ${type.name}"))
}
