/*
 * Stand-in for React Native's UiThreadUtil (React Native's bridge can't run on a JVM): runs work
 * on Android's main looper.
 */
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
