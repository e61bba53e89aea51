/*
 * React Native module whose single method checks a URL and shows it in a Custom Tab over the
 * current activity. All work happens in one block posted to the UI thread, and the promise is
 * settled exactly once inside it. It is rejected only for a disallowed URL. It resolves false when
 * there is no activity, no Custom Tabs browser, or the launch throws, and resolves true once the
 * launch call returns.
 */
package com.lorderel.security

import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Opens the Trakt authorization page in a Custom Tab. Only https://auth.trakt.tv
 * is accepted. The tab intent is pinned to the package of the chosen browser.
 */
class AuthTabModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {
  companion object { private const val TAG = "HDFLIX/AuthTab"; private const val ALLOWED_HOST = "auth.trakt.tv" }
  /**
   * This is the name JS uses to reach the module.
   */
  override fun getName() = "AuthTab"

  @ReactMethod fun open(url: String, promise: Promise) {
    // The promise is settled inside the posted block, after open itself has already returned.
    UiThreadUtil.runOnUiThread {
      try {
        val uri = Uri.parse(url)
        if (uri.scheme != "https" || uri.host != ALLOWED_HOST) {
          Log.e(TAG, "refused non-Trakt url host=${uri.host}")
          promise.reject("E_URL", "only https://$ALLOWED_HOST is allowed"); return@runOnUiThread
        }
        // With no foreground activity there is nothing to launch from, so this resolves false
        // instead of rejecting.
        val act = currentActivity ?: run { promise.resolve(false); return@runOnUiThread }
        // A browser package that supports Custom Tabs, if any.
        val pkg = CustomTabsClient.getPackageName(act, null)
        // A null result means no installed browser supports Custom Tabs; this is reported as
        // false, not as an error.
        if (pkg == null) { promise.resolve(false); return@runOnUiThread }
        val tabIntent = CustomTabsIntent.Builder()
          .setShowTitle(true)
          .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
          .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(Color.parseColor("#0B0B0F")).build())
          .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
          .build()
        tabIntent.intent.setPackage(pkg)              // pin → skip the browser picker
        tabIntent.launchUrl(act, uri)
        // True means only that the tab was launched, not that authorization finished.
        promise.resolve(true)
      } catch (e: Exception) {
        // Any launch failure resolves false, so JS sees the same result as when no browser is
        // available.
        Log.e(TAG, "open failed: ${e.message}")
        promise.resolve(false)
      }
    }
  }
}
