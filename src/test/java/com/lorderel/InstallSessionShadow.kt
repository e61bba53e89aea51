/*
 * The installer's part that Robolectric lacks: keeps what is written into a PackageInstaller
 * session, and answers a commit the way the system does for a granted install: EXTRA_STATUS
 * STATUS_SUCCESS.
 */
package com.lorderel

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

@Implements(PackageInstaller.Session::class)
class InstallSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written[name] = it }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    }

    companion object {
        val written = ConcurrentHashMap<String, ByteArrayOutputStream>()
    }
}
