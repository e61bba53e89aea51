/*
 * Stand-in for React Native's NativeModule (React Native's bridge can't run on a JVM): JS reaches
 * a module by its name; the host calls invalidate when it tears the instance down.
 */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String

    fun invalidate()
}
