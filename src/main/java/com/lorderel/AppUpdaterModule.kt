/*
 * Runs an in-app self-update for JS: DownloadManager fetches an APK into the app's external files
 * dir, a 500 ms poller reports progress, and a completion receiver hands off to verification and
 * then a PackageInstaller session commit. downloadId, downloadReceiver, poller and downloadPromise
 * are the shared state, and cancelInternal clears all four, rejecting the pending promise; it runs
 * before every new download and on invalidate.
 * Control passes from the JS call to the receiver, then to worker threads for verifying and
 * installing. Every promise is settled by posting to the main looper. Stages go out as
 * AppUpdaterStatus events, progress as AppUpdaterProgress, and the installer's result returns
 * through the companion's statusSink.
 */
package com.lorderel

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * In-app sideload self-update (Android), with integrity gates.
 *
 * Downloads the APK with DownloadManager into the app's external files dir,
 * verifies it, then commits it to the system PackageInstaller via a `session`
 * rather than a file:// intent.
 */
class AppUpdaterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * Main-looper handler used both to schedule the poller and to settle promises, so all of those
     * run on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Id of the active DownloadManager job, with -1 meaning none; the poller stops and the
     * receiver ignores broadcasts once it is reset.
     */
    private var downloadId: Long = -1L
    /**
     * Completion receiver registered for each download, kept so it can be unregistered on finish
     * or cancel.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Current poll Runnable, kept so stopPolling can remove its pending posts from the handler.
     */
    private var poller: Runnable? = null
    /**
     * Promise of the running download, settled by the receiver or rejected by cancelInternal.
     */
    private var downloadPromise: Promise? = null

    override fun getName(): String = "AppUpdater"

    /**
     * Called when the React instance is torn down: it stops any download and drops the
     * process-wide sink, so later installer results are no longer routed to this module's emitter.
     */
    override fun invalidate() {
        cancelInternal()
        statusSink = null
        super.invalidate()
    }

    /**
     * The same name is passed to setDestinationInExternalFilesDir, so a reused file and a fresh
     * download share one path. It throws when external storage is unavailable, and
     * downloadAndInstall turns that into an E_DOWNLOAD rejection.
     */
    private fun apkFile(): File =
        File(ctx.getExternalFilesDir(null) ?: error("no-external-files-dir"), APK_NAME)

    /**
     * JS-facing: true once this app holds "Install unknown apps" for itself.
     */
    @ReactMethod
    fun canInstallPackages(promise: Promise) {
        // Any exception resolves false instead of rejecting, so JS always receives a boolean.
        try {
            resolveUi(promise, ctx.packageManager.canRequestPackageInstalls())
        } catch (_: Exception) {
            resolveUi(promise, false)
        }
    }

    /** Deep-link into the system "Install unknown apps" grant screen. */
    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            // The package: URI opens the grant page for this app only; NEW_TASK is needed because
            // the context is not an Activity.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            resolveUi(promise, true)
        } catch (e: Exception) {
            Log.w(TAG, "openInstallPermissionSettings failed: ${e.message}")
            resolveUi(promise, false)
        }
    }

    /**
     * Download (DownloadManager) then integrity-verify then install via session.
     * @param url      https:// only
     * @param expectedSha256  hex digest to check against; skipped when null or blank
     */
    @ReactMethod
    fun downloadAndInstall(url: String, expectedSha256: String?, promise: Promise) {
        // Plain prefix check: any other scheme, including http, rejects before any state is
        // touched.
        if (!url.startsWith("https://")) {
            rejectUi(promise, "E_URL", "https-only")
            return
        }
        try {
            // Clears any earlier job, receiver and poller first, so two downloads never share
            // downloadId or both deliver into one file.
            cancelInternal()
            val out = apkFile()

            // Idempotency: if a verified APK for THIS exact target is
            // already sitting on disk (e.g. a double-clicked/retried Update),
            // don't re-download — re-verify it and go straight to install.
            if (out.exists() && verifyApk(out, expectedSha256) == null) {
                // This reuse path verifies on the calling thread, unlike the post-download path,
                // which moves verification to a worker.
                Log.i(TAG, "reusing verified download (${out.length()} B)")
                installInternal(out, promise)
                return
            }
            // Otherwise clear any stale/partial file and download fresh.
            if (out.exists()) out.delete()

            // The notification stays visible while running, and metered and roaming networks are
            // allowed, so the download does not wait for an unmetered connection.
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("HDO FLIX")
                .setDescription("Downloading update…")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(ctx, null, APK_NAME)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned job id is what the receiver, poller and cancelInternal all key on.
            downloadId = dm.enqueue(req)
            // Never log the raw URL (may carry tokens); host-only is enough.
            Log.i(TAG, "download enqueued id=$downloadId host=${Uri.parse(url).host}")
            downloadPromise = promise
            emitStatus("downloading")

            // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager job, so the receiver
            // acts only on the id it enqueued.
            downloadReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val id = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (id != downloadId) return
                    // Polling stops and the receiver unregisters before handling, so a later tick
                    // or broadcast cannot act on the finished job.
                    stopPolling()
                    unregisterDownloadReceiver()
                    downloadPromise = null
                    onDownloadFinished(dm, out, expectedSha256, promise)
                }
            }
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // API 33+ requires an explicit export flag at registration; the completion broadcast
            // comes from the system download service, so the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx.registerReceiver(downloadReceiver, filter)
            }

            // Poll DownloadManager every 500 ms and emit {downloaded, total,
            // percent} on `AppUpdaterProgress` for the JS progress bar. The
            // poller stops once downloadId is cleared (finish or cancel).
            startPolling(dm)
        } catch (e: Exception) {
            // Failures up to enqueue emit a failed status and reject E_DOWNLOAD; on success the
            // promise stays pending until the receiver settles it.
            Log.e(TAG, "downloadAndInstall failed: ${e.message}")
            emitStatus("failed", "download-start:${e.message}")
            rejectUi(promise, "E_DOWNLOAD", e.message ?: "download-start")
        }
    }

    @ReactMethod
    fun cancel(promise: Promise) {
        // Resolves true even when nothing was running, because cancelInternal does nothing once
        // downloadId is -1.
        cancelInternal()
        resolveUi(promise, true)
    }

    // NativeEventEmitter contract — prevents the RN warning for this module.
    @ReactMethod fun addListener(eventName: String) = Unit
    /**
     * Both are no-ops: events are sent whether or not JS has subscribed.
     */
    @ReactMethod fun removeListeners(count: Int) = Unit

    /**
     * Runs once at once, then reschedules itself every 500 ms until downloadId is reset.
     */
    private fun startPolling(dm: DownloadManager) {
        val r = object : Runnable {
            override fun run() {
                // Returning without reposting is what ends the loop after finish or cancel.
                if (downloadId == -1L) return
                try {
                    // query may return null; use closes the cursor on every path.
                    dm.query(DownloadManager.Query().setFilterById(downloadId))
                        ?.use { c ->
                            if (c.moveToFirst()) {
                                val done = c.getLong(
                                    c.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                // total is not positive before the size is known, and percent is
                                // then sent as -1 so JS can show an indeterminate bar.
                                val total = c.getLong(
                                    c.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                val data = Arguments.createMap().apply {
                                    putDouble("downloaded", done.toDouble())
                                    putDouble("total", total.toDouble())
                                    // Multiplying before dividing in Long keeps precision:
                                    // done=2,500,000 and total=10,000,000 give 250,000,000 /
                                    // 10,000,000 = 25.
                                    putInt(
                                        "percent",
                                        if (total > 0) ((done * 100) / total).toInt()
                                        else -1,
                                    )
                                }
                                emit(EVT_PROGRESS, data)
                            }
                        }
                } catch (e: Exception) {
                    // A failed poll is only logged, and the loop keeps going.
                    Log.w(TAG, "poll failed: ${e.message}")
                }
                main.postDelayed(this, 500)
            }
        }
        poller = r
        main.post(r)
    }

    private fun stopPolling() {
        // Removes only callbacks not yet run; a tick already executing still reposts unless
        // downloadId is -1.
        poller?.let { main.removeCallbacks(it) }
        poller = null
    }

    private fun unregisterDownloadReceiver() {
        downloadReceiver?.let {
            // Exceptions are swallowed so unregistering an already removed receiver does not
            // throw.
            try { ctx.unregisterReceiver(it) } catch (_: Exception) {}
        }
        downloadReceiver = null
    }

    private fun cancelInternal() {
        stopPolling()
        unregisterDownloadReceiver()
        // remove stops the DownloadManager job; the id is reset afterwards even if remove throws.
        if (downloadId != -1L) {
            try {
                (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                    .remove(downloadId)
            } catch (_: Exception) {}
            downloadId = -1L
        }
        downloadPromise?.let { rejectUi(it, "E_DOWNLOAD", "cancelled") }
        downloadPromise = null
    }

    private fun emit(event: String, data: WritableMap) {
        try {
            // Without an active React instance the event is dropped, so emits during teardown
            // never throw into callers.
            if (ctx.hasActiveReactInstance()) {
                ctx.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                ).emit(event, data)
            }
        } catch (e: Exception) {
            Log.w(TAG, "emit failed: ${e.message}")
        }
    }

    /** Surface install lifecycle stages to JS. */
    private fun emitStatus(stage: String, detail: String? = null) {
        Log.i(TAG, "status=$stage ${detail ?: ""}")
        val data = Arguments.createMap().apply {
            putString("stage", stage)
            // message is omitted rather than sent as null when there is no detail.
            if (detail != null) putString("message", detail)
        }
        emit(EVT_STATUS, data)
    }

    /**
     * Called from the receiver on the main thread. It reads the final status, then either rejects
     * or moves verification to a worker thread.
     */
    private fun onDownloadFinished(
        dm: DownloadManager,
        file: File,
        expectedSha256: String?,
        promise: Promise,
    ) {
        // Status starts as FAILED, so a null cursor or a missing row counts as a failed download.
        val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
        var status = DownloadManager.STATUS_FAILED
        var reason = 0
        cursor?.use {
            if (it.moveToFirst()) {
                status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            }
        }
        // Reset before branching, so the poller and cancelInternal treat the job as finished
        // either way.
        downloadId = -1L
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            emitStatus("failed", "download:$reason")
            rejectUi(promise, "E_DOWNLOAD", "status=$status reason=$reason")
            return
        }
        // Integrity gate runs off the receiver thread (sha256 + package parse).
        emitStatus("verifying")
        // Hashing and package parsing run on a worker thread. A failed check deletes the file, so
        // the next attempt downloads fresh instead of reusing it.
        Thread {
            val verifyErr = try { verifyApk(file, expectedSha256) } catch (e: Exception) {
                "verify-error:${e.message}"
            }
            if (verifyErr != null) {
                Log.e(TAG, "verification failed: $verifyErr")
                file.delete()
                emitStatus("failed", verifyErr)
                rejectUi(promise, "E_VERIFY", verifyErr)
                return@Thread
            }
            installInternal(file, promise)
        }.start()
    }

    /**
     * Returns null if the file passes ALL gates, else a short error code.
     *  1. sha256 == expected digest (only when one is given)
     *  2. parses as a valid .apk
     *  3. packageName == our applicationId
     *  4. versionCode STRICTLY greater than installed (blocks downgrades)
     *  5. signing certificate matches the installed app's (binding anti-tamper)
     */
    private fun verifyApk(file: File, expectedSha256: String?): String? {
        // A file under 1024 bytes is rejected before any hashing or parsing.
        if (!file.exists() || file.length() < 1024) return "file-missing"

        // 1. sha256
        if (!expectedSha256.isNullOrBlank()) {
            val actual = sha256(file)
            // Trimmed and case-insensitive, so an uppercase digest with surrounding spaces still
            // matches the lowercase hex from sha256.
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                return "sha256-mismatch"
            }
        }

        val pm = ctx.packageManager

        // 2. valid apk
        val flags = sigFlags()
        // null means the file could not be parsed as a package.
        val archiveInfo = pm.getPackageArchiveInfo(file.absolutePath, flags)
            ?: return "not-an-apk"

        // 3. same package
        if (archiveInfo.packageName != ctx.packageName) return "wrong-package"

        // 4. strictly newer version
        val installedInfo = pm.getPackageInfo(ctx.packageName, flags)
        // Example: installed 41 and archive 41 give not-newer; archive 42 passes.
        val archiveVersion = versionCodeOf(archiveInfo)
        val installedVersion = versionCodeOf(installedInfo)
        if (archiveVersion <= installedVersion) return "not-newer"

        // 5. same signing certificate as the installed app
        val archiveSigners = signerDigests(archiveInfo)
        val installedSigners = signerDigests(installedInfo)
        // Sets compare only the digests, regardless of order. An empty set on either side fails,
        // so missing signing info never counts as a match.
        if (archiveSigners.isEmpty() || installedSigners.isEmpty() ||
            archiveSigners != installedSigners
        ) {
            return "signature-mismatch"
        }
        return null
    }

    private fun versionCodeOf(pi: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()

    private fun sigFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * On API 28+ a multi-signer APK uses apkContentsSigners; otherwise the whole
     * signingCertificateHistory is used, so both histories must match exactly.
     */
    private fun signerDigests(pi: PackageInfo?): Set<String> {
        if (pi == null) return emptySet()
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pi.signingInfo ?: return emptySet()
            if (si.hasMultipleSigners()) si.apkContentsSigners
            else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pi.signatures
        }
        // Each certificate is reduced to a hex digest, so equality is on strings, not Signature
        // objects.
        return sigs?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Fed in chunks so the whole APK is never held in memory.
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            // Reads until read returns a non-positive count, updating only the filled part of the
            // buffer.
            while (true) {
                val read = input.read(buf)
                if (read <= 0) break
                md.update(buf, 0, read)
            }
        }
        // Two lowercase hex digits per byte, giving a 64-character string for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Commit the staged APK to the PackageInstaller session. The result
     * arrives via InstallResultReceiver. Resolves the promise as soon as the
     * session is committed (not on install completion) — the outcome is
     * surfaced through the status sink.
     */
    private fun installInternal(staged: File, promise: Promise) {
        // Emits installing, then copies and commits on a worker; any exception there emits failed
        // and rejects E_INSTALL.
        emitStatus("installing")
        // Do the (possibly slow) file copy off the main thread so the panel
        // button never blocks on large APKs.
        Thread {
            try { commitInstall(promise, staged) } catch (e: Exception) {
                Log.e(TAG, "install failed: ${e.message}")
                emitStatus("failed", "install:${e.message}")
                rejectUi(promise, "E_INSTALL", e.message ?: "install")
            }
        }.start()
    }

    /**
     * Creates a full-install session bound to this package, streams the staged file in as
     * base.apk, syncs it to disk, then commits with a broadcast PendingIntent for the result.
     */
    private fun commitInstall(promise: Promise, staged: File) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // Android 12+ (S): ask the system not to require user action for this
        // self-update; it may still show a confirmation. (API 31 = S.)
        @Suppress("InlinedApi")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Available from API 31 only, hence the version check.
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }

        // The session id also serves as the PendingIntent request code, giving each commit its own
        // PendingIntent.
        val sessionId = pi.createSession(params)
        val session = pi.openSession(sessionId)
        session.use {
            FileInputStream(staged).use { input ->
                session.openWrite("base.apk", 0, staged.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out)
                }
            }
            // Route the system's result back to the status emitter so a failed
            // commit is visible to JS.
            statusSink = { stage, detail -> emitStatus(stage, detail) }
            // Explicit component plus setPackage, so only this app's receiver gets the result.
            val intent = Intent(ctx, InstallResultReceiver::class.java)
                .setPackage(ctx.packageName)
            // Mutable on Android 12+ so the installer can fill in the result
            // extras; the Intent itself is fully explicit.
            @Suppress("InlinedApi")
            val piFlags =
                PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pendingIntent = PendingIntent.getBroadcast(
                ctx, sessionId, intent, piFlags)
            session.commit(pendingIntent.intentSender)
        }
        Log.i(TAG, "session committed id=$sessionId")
        // Resolves right after commit returns; the install outcome reaches JS only through
        // statusSink.
        resolveUi(promise, "committed")
    }

    // Promise settlement is posted to the main thread: callers run from the
    // DownloadManager BroadcastReceiver / a background Thread, not JS's thread.
    private fun resolveUi(promise: Promise, value: Any?) {
        // Posting keeps resolve and reject on the main looper, whichever thread the caller is on.
        main.post { promise.resolve(value) }
    }

    private fun rejectUi(promise: Promise, code: String, message: String) {
        main.post { promise.reject(code, message) }
    }

    companion object {
        private const val TAG = "HDFLIX/AppUpdater"
        private const val APK_NAME = "hdoflix-update.apk"
        private const val EVT_PROGRESS = "AppUpdaterProgress"
        private const val EVT_STATUS = "AppUpdaterStatus"

        // JS-facing install lifecycle. Process-wide sink so the manifest-
        // registered InstallResultReceiver can surface the system's install
        // result into the same status event.
        @Volatile private var statusSink: ((String, String?) -> Unit)? = null
        /**
         * Returns null before any commit or after invalidate has cleared the sink.
         */
        fun currentStatusSink(): ((String, String?) -> Unit)? = statusSink
    }
}
