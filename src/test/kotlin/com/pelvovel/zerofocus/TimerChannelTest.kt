/*
 * Tests the timer_service channel: each call starts TimerService with an action, the host runs it,
 * and the test reads the notification at TimerService.NOTIFICATION_ID as "title | text".
 */
package com.pelvovel.zerofocus

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerChannelTest {
    private val host by lazy { AppHost() }

    private fun shown() = host.notifications()[TimerService.NOTIFICATION_ID]

    @Test
    fun startServicePutsUpTheForegroundNotification() {
        host.call(CHANNEL, "startService", mapOf("remaining" to 3725, "statusText" to "专注中"))
        // 3725 seconds shows as 01:02:05 after the countdown word.
        assertEquals("专注中 | 剩余 01:02:05", shown())
        // Non-null here means the service did not stop itself after the start.
        val service = host.service(TimerService::class.java)!!
        assertEquals(TimerService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        // Below an hour the time is mm:ss, and a negative value shows without its sign.
        host.call(CHANNEL, "startService", mapOf("remaining" to -125, "statusText" to "短休息", "isBreak" to true))
        assertEquals("短休息 | 剩余 02:05", shown())
    }

    @Test
    fun updateChangesWhatItCarriesAndKeepsTheRest() {
        host.call(CHANNEL, "startService", mapOf("remaining" to 100, "statusText" to "长休息", "isStopwatch" to true))
        // Stopwatch mode puts a different word before the time, and 100 seconds reads 01:40.
        assertEquals("长休息 | 已专注 01:40", shown())
        host.call(CHANNEL, "updateService", mapOf("remaining" to 101, "statusText" to "专注中"))
        // The update carries no isStopwatch and the countdown word returns, while the new status
        // text replaces the old.
        assertEquals("专注中 | 剩余 01:41", shown())

        host.app.startService(Intent(host.app, TimerService::class.java).setAction(TimerService.ACTION_UPDATE)
            .putExtra(TimerService.EXTRA_REMAINING_SECONDS, 102))
        // Started outside host.call, so the host must run the service here.
        host.runServices()
        assertEquals("专注中 | 剩余 01:42", shown())
    }

    @Test
    fun pauseAndStop() {
        // Pause reaches a service that never got START, which still enters the foreground.
        host.call(CHANNEL, "pauseService")
        assertEquals("已暂停 | 计时已暂停", shown())
        assertEquals(TimerService.NOTIFICATION_ID, shadowOf(host.service(TimerService::class.java)).lastForegroundNotificationId)

        host.call(CHANNEL, "stopService")
        // Stop removes the notification, and the service stopped itself, so the host no longer
        // holds it.
        assertNull(shown())
        assertNull(host.service(TimerService::class.java))
    }

    private companion object {
        const val CHANNEL = "zerofocus/timer_service"
    }
}
