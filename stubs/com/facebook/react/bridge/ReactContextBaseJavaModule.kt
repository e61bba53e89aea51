/*
 * Stand-in for React Native's ReactContextBaseJavaModule (React Native's bridge can't run on a
 * JVM): a native module bound to its ReactApplicationContext.
 */
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
    /** The activity the host has in front, or null. */
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity

    override fun invalidate() = Unit
}
