/*
 * Turns a PackageInstaller status broadcast into a string result plus an optional detail,
 * delivered through the callback shared on AppUpdaterModule. If that callback is null, the outcome
 * is dropped silently.
 */
package com.lorderel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the result of a session-API install.
 *
 * STATUS_SUCCESS → tell JS "success". PENDING_USER_ACTION → launch the system
 * confirmation and report "pending_user". Any other status → report "failed".
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the status extra defaults to STATUS_FAILURE, so it lands in the
        // failed branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // The message may be null; the failed branch then trims, giving "status=N" with no
        // trailing space.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                AppUpdaterModule.currentStatusSink()?.invoke("success", null)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system needs user consent. Launch the confirmation dialog now,
                // and also tell JS so it can show a prompt / retry.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // The typed overload exists only from API 33; older devices use the deprecated
                    // untyped lookup.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The start comes from a receiver Context rather than an Activity, so the
                    // new-task flag is required.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(confirm) } catch (e: Exception) {
                        AppUpdaterModule.currentStatusSink()?.invoke("failed", "confirm-launch:${e.message}")
                        // Returning here skips the pending_user report, so JS gets exactly one
                        // result for this broadcast.
                        return
                    }
                }
                // This is also reached when no confirmation intent was attached, so JS hears
                // pending_user even if no dialog appeared.
                AppUpdaterModule.currentStatusSink()?.invoke("pending_user", null)
            }
            else ->
                AppUpdaterModule.currentStatusSink()?.invoke("failed", "status=$status ${message ?: ""}".trim())
        }
    }
}
