/*
 * Registers the app's native modules, AppUpdaterModule and AuthTabModule, creating one of each per
 * React application context, and adds no view managers.
 */
package com.lorderel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lorderel.security.AuthTabModule

class AppUpdaterPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(AppUpdaterModule(ctx), AuthTabModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
