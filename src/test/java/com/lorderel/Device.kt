/*
 * The device's part that Robolectric lacks, for the tests and the example: the download service
 * finishing a job, and a Custom Tabs browser in the package data.
 */
package com.lorderel

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

object Device {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    fun latestDownloadId(): Long = dm.query(DownloadManager.Query()).use { c ->
        generateSequence {
            if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null
        }.max()
    }

    /** The file lands where the request points (if it is still there), then completion for id. */
    fun finishDownload(id: Long, bytes: ByteArray, status: Int = DownloadManager.STATUS_SUCCESSFUL) {
        shadowOf(dm).getRequest(id)?.let {
            File(shadowOf(it).destination.path!!).writeBytes(bytes)
            shadowOf(it).status = status
        }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    /** A browser that handles http and offers Custom Tabs. */
    fun installBrowser(pkg: String) {
        val pm = shadowOf(app.packageManager)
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
