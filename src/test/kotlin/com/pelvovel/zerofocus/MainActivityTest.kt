/*
 * Tests MainActivity's own behaviour through the host: its title in recents, the
 * power_optimization channel against the shadow PowerManager and package manager, moving the task
 * back, and the notImplemented reply each listed channel gives for an unknown method.
 */
package com.pelvovel.zerofocus

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host by lazy { AppHost() }

    @Test
    fun theRecentTaskTitleIsTheAppLabel() {
        // Both the activity title and the recents task label must equal the app label.
        assertEquals("zerofocus", host.activity.title)
        // The task description is read from Activity's private field by reflection.
        val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(host.activity, "mTaskDescription")
        assertEquals("zerofocus", task.label)
    }

    @Test
    fun checkIgnoredBatteryOptimizationFollowsPowerManager() {
        // Before the shadow is told otherwise, the reply is false.
        assertEquals(false, host.call(POWER, "checkIgnoredBatteryOptimization")!!.value)
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, host.call(POWER, "checkIgnoredBatteryOptimization")!!.value)
    }

    @Test
    fun requestIgnoreBatteryOptimizationFallsBackToTheList() {
        // With activity checks off, Robolectric records any started intent, so the direct request
        // goes out and the reply is true.
        assertEquals(true, host.call(POWER, "requestIgnoreBatteryOptimization")!!.value)
        val request = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The data names this app as package:<its package>.
        assertEquals(Uri.parse("package:com.pelvovel.zerofocus"), request.data)

        // Only screens that some activity handles open now.
        shadowOf(host.app).checkActivities(true)
        // Now neither the direct request nor the list screen resolves, and the reply is false.
        assertEquals(false, host.call(POWER, "requestIgnoreBatteryOptimization")!!.value)
        val list = ComponentName("com.android.settings", "com.android.settings.BatteryList")
        shadowOf(host.app.packageManager).addActivityIfNotPresent(list)
        // The filter needs CATEGORY_DEFAULT, since an implicit startActivity only resolves to
        // activities that declare it.
        shadowOf(host.app.packageManager).addIntentFilterForActivity(
            list,
            IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        // Once the list action resolves, the fallback opens it and the reply turns true.
        assertEquals(true, host.call(POWER, "requestIgnoreBatteryOptimization")!!.value)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun moveTaskToBackAndUnknownMethods() {
        assertEquals("success", host.call("zerofocus/navigation", "moveTaskToBack")!!.status)
        // Robolectric records moveTaskToBack on the activity's shadow.
        assertTrue(shadowOf(host.activity as Activity).isTaskMovedToBack)
        for (channel in listOf("zerofocus/timer_service", "zerofocus/app_blocker", "zerofocus/floating_window",
                POWER, "zerofocus/navigation", "platform-utils-channel")) {
            // Each channel must answer an unknown method with notImplemented; no answer at all
            // would give a null reply and fail on !!.
            assertEquals("notImplemented", host.call(channel, "unknown")!!.status)
        }
    }

    private companion object {
        const val POWER = "zerofocus/power_optimization"
    }
}
