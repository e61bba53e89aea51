/*
 * Drives the AppUpdater module through JsHost the way JS would, and checks each result against
 * what Robolectric records: download requests, started activities, events and bytes written into
 * an install session. Device.finishDownload plays the download service finishing a job, setArchive
 * fixes what the package manager reports for the downloaded file, and installerSays plays the
 * installer's result broadcast. Each test runs the main looper (idle or await) before it checks
 * anything, because module results and events arrive through it.
 */
package com.lorderel

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallSessionShadow::class])
class AppUpdaterModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private lateinit var host: JsHost
    /**
     * A fixed 4096-byte payload; its SHA-256 is what the tests pass as the expected digest.
     */
    private val apk = ByteArray(4096) { (it * 31).toByte() }
    /**
     * The path where the tests expect the module to download and check the file; setArchive keys
     * the fake archive info by this path.
     */
    private val apkFile get() = File(app.getExternalFilesDir(null), "hdoflix-update.apk")

    /**
     * written is a companion map shared by every test, so it is cleared here; the app's own
     * signature is set to CERT_A, so archives signed with CERT_A match and CERT_B does not.
     */
    @Before fun setUp() {
        InstallSessionShadow.written.clear()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(CERT_A)
        host = JsHost()
    }

    /**
     * Invalidates each module after every test, as the host does when it tears them down.
     */
    @After fun tearDown() = host.modules.values.forEach { it.invalidate() }

    /**
     * The result follows the package manager flag set just before each call.
     */
    @Test fun canInstallPackagesFollowsTheHost() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, host.call("AppUpdater", "canInstallPackages").await().value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, host.call("AppUpdater", "canInstallPackages").await().value)
    }

    /**
     * The grant page is started from the application context, hence the expected
     * FLAG_ACTIVITY_NEW_TASK; its data names this app's package.
     */
    @Test fun openInstallPermissionSettingsOpensThisAppsGrantPage() {
        assertEquals(true, host.call("AppUpdater", "openInstallPermissionSettings").await().value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals(Uri.parse("package:com.lorderel"), started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun downloadVerifiesInstallsAndReportsEachStage() {
        // The test expects a digest with surrounding spaces and upper case to be accepted.
        val digest = " " + sha256(apk).uppercase() + " "
        val promise = host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", digest)
        idle()
        val id = Device.latestDownloadId()
        val request = shadowOf(dm).getRequest(id)
        assertEquals(apkFile.absolutePath,
            shadowOf(request).destination.path)
        assertEquals(listOf("downloading"), host.stages())
        // Before any size is known, the first progress event reports zero bytes and percent -1.
        assertEquals(mapOf("downloaded" to 0.0, "total" to 0.0, "percent" to -1), progress().last())

        shadowOf(request).totalSize = 10_000_000
        shadowOf(request).bytesSoFar = 2_500_000
        // A new progress event is expected after 500 ms of main-looper time: 2,500,000 of
        // 10,000,000 bytes gives 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(25, progress().last()["percent"])

        // A completion broadcast for another id must leave the promise unsettled; with no request
        // for id + 1, Device.finishDownload only sends the broadcast.
        Device.finishDownload(id + 1, ByteArray(0))
        idle()
        assertFalse(promise.settled)
        // Archive info is set before completion, so that verification finds a matching package,
        // version and certificate.
        setArchive(archive())
        Device.finishDownload(id, apk)
        // InstallSessionShadow answers commit with STATUS_SUCCESS; the promise resolves on commit,
        // and the success stage appears only after the next idle.
        assertEquals("committed", promise.await().value)
        idle()
        assertEquals(listOf("downloading", "verifying", "installing", "success"), host.stages())
        // The session entry named base.apk must hold exactly the downloaded bytes.
        assertArrayEquals(apk, InstallSessionShadow.written.getValue("base.apk").toByteArray())
    }

    @Test fun badUrlOrFailedDownloadRejects() {
        // An http URL is refused before any download is enqueued.
        val http = host.call("AppUpdater", "downloadAndInstall", "http://cdn.example.org/u.apk", null).await()
        assertEquals("E_URL", http.code)
        assertEquals(0, shadowOf(dm).requestCount)

        val promise = host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", null)
        idle()
        // STATUS_FAILED on the request is expected to reject with E_DOWNLOAD and to end the stages
        // with failed.
        Device.finishDownload(Device.latestDownloadId(), apk, DownloadManager.STATUS_FAILED)
        assertEquals("E_DOWNLOAD", promise.await().code)
        assertEquals(listOf("downloading", "failed"), host.stages())
    }

    @Test fun eachVerificationGateRejectsAndDeletesTheFile() {
        // Each case pairs the expected reject message with the bytes written on completion and the
        // archive info the package manager reports; null means it reports none.
        val cases = listOf(
            Triple("file-missing", ByteArray(1000), archive()),
            Triple("sha256-mismatch", apk, archive()),
            Triple("not-an-apk", apk, null),
            Triple("wrong-package", apk, archive(pkg = "com.other")),
            Triple("not-newer", apk, archive(version = 1)),
            Triple("signature-mismatch", apk, archive(cert = CERT_B)),
        )
        for ((code, bytes, info) in cases) {
            if (info != null) setArchive(info)
            else shadowOf(app.packageManager).setPackageArchiveInfo(apkFile.absolutePath, null)
            // Only the mismatch case passes a digest, that of a single zero byte, which differs
            // from the apk's; the other cases pass null.
            val sha = if (code == "sha256-mismatch") sha256(ByteArray(1)) else null
            val promise = host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", sha)
            idle()
            Device.finishDownload(Device.latestDownloadId(), bytes)
            promise.await()
            // The case name doubles as the assertion message; every gate must reject with
            // E_VERIFY, report failed with the same message and delete the downloaded file.
            assertEquals(code, "E_VERIFY", promise.code)
            assertEquals(code, promise.message)
            assertEquals(mapOf("stage" to "failed", "message" to code), statusEvents().last())
            assertFalse(code, apkFile.exists())
        }
    }

    @Test fun aVerifiedFileOnDiskIsInstalledWithoutDownloading() {
        apkFile.writeBytes(apk)
        setArchive(archive())
        val promise = host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", sha256(apk))
        assertEquals("committed", promise.await().value)
        // With a matching file already on disk, no request is enqueued, and the stages skip
        // downloading and verifying.
        assertEquals(0, shadowOf(dm).requestCount)
        idle()
        assertEquals(listOf("installing", "success"), host.stages())
    }

    @Test fun cancelAndInvalidateStopTheDownload() {
        host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", null)
        idle()
        val id = Device.latestDownloadId()
        // Cancel resolves true and removes the request from the download service; a later
        // completion for that id, plus two seconds of looper time, must add no event.
        assertEquals(true, host.call("AppUpdater", "cancel").await().value)
        assertNull(shadowOf(dm).getRequest(id))
        val before = host.events.size
        setArchive(archive())
        Device.finishDownload(id, apk)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(before, host.events.size)

        host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", null)
        idle()
        val second = Device.latestDownloadId()
        // Invalidate must remove a running request too.
        host.modules.getValue("AppUpdater").invalidate()
        assertNull(shadowOf(dm).getRequest(second))
    }

    @Test fun installerResultsReachJs() {
        apkFile.writeBytes(apk)
        setArchive(archive())
        host.call("AppUpdater", "downloadAndInstall", "https://cdn.example.org/u.apk", null).await()
        idle()
        assertEquals(mapOf<String, Any?>("stage" to "success"), statusEvents().last())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // On pending user action, the confirm intent in EXTRA_INTENT is expected to start as a new
        // task, with stage pending_user.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(mapOf<String, Any?>("stage" to "pending_user"), statusEvents().last())

        installerSays(PackageInstaller.STATUS_FAILURE_CONFLICT) {
            putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict")
        }
        // STATUS_FAILURE_CONFLICT is 5, so the message is expected as the status number followed
        // by EXTRA_STATUS_MESSAGE.
        assertEquals(mapOf("stage" to "failed", "message" to "status=5 conflict"), statusEvents().last())

        // After invalidate, an installer result must add no event.
        host.modules.getValue("AppUpdater").invalidate()
        val before = host.events.size
        installerSays(PackageInstaller.STATUS_SUCCESS) {}
        assertEquals(before, host.events.size)
    }

    /**
     * Sends an explicit broadcast to InstallResultReceiver with the given status and extras, then
     * idles so the receiver runs before the caller checks.
     */
    private fun installerSays(status: Int, extras: Intent.() -> Unit) {
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun statusEvents() = host.events("AppUpdaterStatus")
    private fun progress() = host.events("AppUpdaterProgress")

    private fun setArchive(info: PackageInfo) =
        shadowOf(app.packageManager).setPackageArchiveInfo(apkFile.absolutePath, info)

    /**
     * The defaults are what the passing tests use: this app's package, version 2 and CERT_A.
     */
    private fun archive(pkg: String = "com.lorderel", version: Long = 2, cert: ByteArray = CERT_A) =
        PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            signingInfo = signing(cert)
        }

    /**
     * Robolectric's SigningInfo shadow holds the signatures set here.
     */
    private fun signing(cert: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /**
     * Lower-case hex, two digits per byte, so 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        val CERT_A = byteArrayOf(1, 2, 3, 4)
        val CERT_B = byteArrayOf(5, 6, 7, 8)
    }
}
