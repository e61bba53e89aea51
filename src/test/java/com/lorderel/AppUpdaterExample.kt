/*
 * The project's start: plays React Native's part (JsHost) and the device's part that Robolectric
 * lacks, and runs every job the way JS would, printing each result and event in order. Run it as
 * the README says, with -Dapk, -Dcert, -Durl and optionally -Dsha256 and -Dauth.
 */
package com.lorderel

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.incremental.IncrementalManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallSessionShadow::class, ApkFdShadow::class, RealSigningInfo::class])
class AppUpdaterExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun run() {
        val host = JsHost { name, data -> println("event $name $data") }
        host.ctx.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cert = File(System.getProperty("cert")).readBytes()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(cert)), null, null)

        show("AppUpdater.canInstallPackages", host.call("AppUpdater", "canInstallPackages").await())
        show("AppUpdater.openInstallPermissionSettings",
            host.call("AppUpdater", "openInstallPermissionSettings").await())

        val update = host.call("AppUpdater", "downloadAndInstall",
            System.getProperty("url"), System.getProperty("sha256")?.ifBlank { null })
        shadowOf(Looper.getMainLooper()).idle()
        if (!update.settled) {
            Device.finishDownload(Device.latestDownloadId(), File(System.getProperty("apk")).readBytes())
        }
        show("AppUpdater.downloadAndInstall", update.await())
        shadowOf(Looper.getMainLooper()).idle()

        Device.installBrowser("org.example.browser")
        val auth = System.getProperty("auth") ?: "https://auth.trakt.tv/oauth/authorize?response_type=code"
        show("AuthTab.open", host.call("AuthTab", "open", auth).await())
        shadowOf(host.ctx.currentActivity).nextStartedActivity?.let { println("started $it") }

        show("AppUpdater.cancel", host.call("AppUpdater", "cancel").await())
    }

    private fun show(call: String, p: JsPromise) =
        println(if (p.code == null) "$call -> ${p.value}" else "$call rejected ${p.code}: ${p.message}")
}

/**
 * Robolectric can't run the platform's native incremental-file check, and the signed APK then fails
 * to parse; answering it true lets the platform parse the APK and its certificates for real.
 */
@Implements(IncrementalManager::class, isInAndroidSdk = false)
class ApkFdShadow {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}

/** Switches Robolectric's ShadowSigningInfo off, so the parsed certificates are kept. */
@Implements(SigningInfo::class)
class RealSigningInfo
