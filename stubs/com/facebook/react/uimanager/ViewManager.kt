/*
 * Stand-in for React Native's ViewManager (React Native's bridge can't run on a JVM); only the
 * type is used here.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
