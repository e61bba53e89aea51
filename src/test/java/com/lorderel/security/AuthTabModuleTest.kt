package com.lorderel.security

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.lorderel.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTabModuleTest {
    private val host = JsHost()
    private val authorize = "https://auth.trakt.tv/oauth/authorize?client_id=abc"

    @Test fun opensTheTraktPageInThePinnedCustomTabsBrowser() {
        installBrowser("org.example.browser")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.ctx.currentActivity = activity
        assertEquals(true, host.call("AuthTab", "open", authorize).await().value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(authorize), started.data)
        assertEquals("org.example.browser", started.`package`)
    }

    @Test fun refusesUrlsOutsideTraktAuth() {
        for (url in listOf("https://evil.example/oauth", "http://auth.trakt.tv/oauth")) {
            assertEquals(url, "E_URL", host.call("AuthTab", "open", url).await().code)
        }
    }

    @Test fun resolvesFalseWithoutAnActivityOrABrowser() {
        assertEquals(false, host.call("AuthTab", "open", authorize).await().value)
        host.ctx.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(false, host.call("AuthTab", "open", authorize).await().value)
    }

    /** The device's package data for a browser that handles http and offers Custom Tabs. */
    private fun installBrowser(pkg: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
        })
        val tabs = ComponentName(pkg, "$pkg.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }
}
