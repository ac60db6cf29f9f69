package com.pelvovel.zerofocus

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process

/**
 * Keeps the user in this app while blocking is on: about once a second it reads which app came to
 * the foreground last, and brings MainActivity back when that app is neither this one nor on the
 * whitelist. Reading the foreground app needs usage access (see [hasUsageStatsPermission]).
 */
class AppBlockerService(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var blocking = false
    private var whitelist: Set<String> = emptySet()

    private val check = object : Runnable {
        override fun run() {
            val foreground = foregroundPackage()
            if (foreground != null && foreground != context.packageName && foreground !in whitelist) {
                bringMainActivityToFront(context)
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start() {
        // A second start keeps the one loop that already runs.
        if (blocking) return
        blocking = true
        handler.post(check)
    }

    fun stop() {
        blocking = false
        handler.removeCallbacks(check)
    }

    fun isBlocking(): Boolean = blocking

    fun updateWhitelist(packages: List<String>) {
        whitelist = packages.toSet()
    }

    fun hasUsageStatsPermission(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** The installed apps with a launcher activity, this app left out, one map each with "packageName" and "appName". */
    fun getInstalledLauncherApps(): List<Map<String, String>> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        return pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { mapOf("packageName" to it.packageName, "appName" to it.applicationInfo.loadLabel(pm).toString()) }
    }

    /** The package of the last activity resumed in the last few seconds, or null when none was. */
    private fun foregroundPackage(): String? {
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStats.queryEvents(now - LOOKBACK_MS, now)
        val event = UsageEvents.Event()
        var foreground: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                foreground = event.packageName
            }
        }
        return foreground
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 1000L
        private const val LOOKBACK_MS = 5000L

        /** Brings the existing MainActivity to the front, from any context, in a new task. */
        fun bringMainActivityToFront(context: Context) {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        }
    }
}
