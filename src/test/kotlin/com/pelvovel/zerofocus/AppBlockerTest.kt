/*
 * Drives AppBlockerService through the app_blocker channel as the Dart side would, faking the
 * foreground app with usage events and watching which activities get started. Each test gets a
 * fresh AppHost, and open() lets one check run before reading what it started.
 */
package com.pelvovel.zerofocus

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppBlockerTest {
    private val host by lazy { AppHost() }

    /**
     * Records a resume one millisecond ago, well inside the five second lookback, then advances
     * the main looper by one check interval so the next posted check runs; returns the activity it
     * started, or null.
     */
    private fun open(packageName: String): Intent? {
        shadowOf(host.app.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(host.app).nextStartedActivity
    }

    @Test
    fun blockingBringsTheAppBackFromAppsOffTheWhitelist() {
        host.call(CHANNEL, "updateWhitelist", mapOf("packages" to listOf("com.example.notes")))
        host.call(CHANNEL, "enableBlocking")
        assertEquals(true, host.call(CHANNEL, "isBlocking")!!.value)

        val back = open("com.example.game")!!
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, back.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The whitelisted package starts nothing, so no started activity is queued.
        assertNull(open("com.example.notes"))

        // A missing list clears the whitelist.
        host.call(CHANNEL, "updateWhitelist")
        assertEquals(MainActivity::class.java.name, open("com.example.notes")!!.component!!.className)
    }

    @Test
    fun disableBlockingEndsTheChecks() {
        // A second enable must not start a second loop, or disable would leave one running and
        // open() below would catch a started activity.
        host.call(CHANNEL, "enableBlocking")
        host.call(CHANNEL, "enableBlocking")
        host.call(CHANNEL, "disableBlocking")
        assertEquals(false, host.call(CHANNEL, "isBlocking")!!.value)
        assertNull(open("com.example.game"))
    }

    @Test
    fun checkPermissionFollowsTheUsageStatsAppOp() {
        val appOps = shadowOf(host.app.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED comes first, so a reply that is always true fails the first round.
        for ((mode, allowed) in listOf(AppOpsManager.MODE_IGNORED to false, AppOpsManager.MODE_ALLOWED to true)) {
            appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.packageName, mode)
            assertEquals(allowed, host.call(CHANNEL, "checkPermission")!!.value)
        }
    }

    @Test
    fun getInstalledAppsListsTheOtherLauncherApps() {
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        // The notes app carries a launcher filter and appears; the sync app's filter is not a
        // launcher one, so it must stay out of the list.
        host.installApp("com.example.notes", launcher, label = "Notes")
        host.installApp("com.example.sync", IntentFilter(Intent.ACTION_SYNC))
        assertEquals(
            listOf(mapOf("packageName" to "com.example.notes", "appName" to "Notes")),
            host.call(CHANNEL, "getInstalledApps")!!.value,
        )
    }

    private companion object {
        const val CHANNEL = "zerofocus/app_blocker"
    }
}
