/*
 * Checks AuthTab.open through JsHost. With a Custom Tabs browser installed and an activity in
 * front, it resolves true and starts a VIEW of the URL pinned to that browser. A URL that is not
 * https on auth.trakt.tv rejects with E_URL. With no activity, or with no browser, it resolves
 * false.
 */
package com.lorderel.security

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lorderel.Device
import com.lorderel.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTabModuleTest {
    private val host = JsHost()
    private val authorize = "https://auth.trakt.tv/oauth/authorize?client_id=abc"

    @Test fun opensTheTraktPageInThePinnedCustomTabsBrowser() {
        Device.installBrowser("org.example.browser")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.ctx.currentActivity = activity
        assertEquals(true, host.call("AuthTab", "open", authorize).await().value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(authorize), started.data)
        assertEquals("org.example.browser", started.`package`)
    }

    @Test fun refusesUrlsOutsideTraktAuth() {
        // One URL has another host; the other has the right host over http.
        for (url in listOf("https://evil.example/oauth", "http://auth.trakt.tv/oauth")) {
            assertEquals(url, "E_URL", host.call("AuthTab", "open", url).await().code)
        }
    }

    /**
     * No browser is installed in this test, so the second call resolves false even with an
     * activity in front.
     */
    @Test fun resolvesFalseWithoutAnActivityOrABrowser() {
        assertEquals(false, host.call("AuthTab", "open", authorize).await().value)
        host.ctx.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(false, host.call("AuthTab", "open", authorize).await().value)
    }

}
