/*
 * Stand-in for React Native's ReactMethod (React Native's bridge can't run on a JVM): marks the
 * methods that JS may call; kept at run time so the host can find them.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
