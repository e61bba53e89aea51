/*
 * Stand-in for React Native's Promise (React Native's bridge can't run on a JVM): the host hands
 * one to each method call and sees it settled.
 */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String)
}
