/*
 * Checks the floating_window channel end to end: a call starts FloatingWindowService, the host
 * runs it, and the test reads the window added to the WindowManager and the visibility events sent
 * to Dart. Each test sets the overlay permission through ShadowSettings before the first call.
 */
package com.pelvovel.zerofocus

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    private val host by lazy { AppHost() }

    private fun window() = host.floatingWindow()

    private fun text(id: Int) = window()!!.findViewById<TextView>(id)!!.text.toString()

    private fun heard() = host.dartCalls.map { (channel, call) -> "$channel ${call.method} ${call.arguments}" }

    @Test
    fun showUpdateAndDismissTheWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        // 3725 seconds is one hour, two minutes and five seconds, hence 01:02:05.
        host.call(CHANNEL, "show", mapOf("remaining" to 3725, "statusText" to "专注中"))
        assertEquals("专注中", text(R.id.textStatus))
        assertEquals("01:02:05", text(R.id.textTime))
        assertEquals(true, host.call(CHANNEL, "isShowing")!!.value)
        assertEquals(listOf("$CHANNEL onVisibilityChanged {isShowing=true}"), heard())

        // -65 shows without its sign, as mm:ss because it is under an hour, and 7 centiseconds
        // adds .07.
        host.call(CHANNEL, "update", mapOf("remaining" to -65, "showMilliseconds" to true, "centiseconds" to 7))
        assertEquals("01:05.07", text(R.id.textTime))

        host.call(CHANNEL, "dismiss")
        assertNull(window())
        assertEquals(false, host.call(CHANNEL, "isShowing")!!.value)
        assertEquals("$CHANNEL onVisibilityChanged {isShowing=false}", heard().last())
        // Dismiss left no window, so the service stopped itself and the host dropped it.
        assertNull(host.service(FloatingWindowService::class.java))
    }

    @Test
    fun showWithoutThePermissionLeavesNoWindow() {
        ShadowSettings.setCanDrawOverlays(false)
        host.call(CHANNEL, "show", mapOf("remaining" to 60))
        assertNull(window())
        assertEquals(false, host.call(CHANNEL, "isShowing")!!.value)
        // No window was added, so no visibility change reached Dart.
        assertEquals(listOf<String>(), heard())
    }

    @Test
    fun theWindowsButtonsOpenTheAppAndClose() {
        ShadowSettings.setCanDrawOverlays(true)
        host.call(CHANNEL, "show", mapOf("remaining" to 60))
        // The click handler starts MainActivity itself, with no channel call involved.
        window()!!.findViewById<View>(R.id.btnBackToApp)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)

        window()!!.findViewById<View>(R.id.btnClose)!!.performClick()
        // Close called stopSelf from a click, outside host.call, so the stop has to be collected
        // here by hand.
        host.runServices()
        assertNull(window())
        assertEquals("$CHANNEL onVisibilityChanged {isShowing=false}", heard().last())
        assertNull(host.service(FloatingWindowService::class.java))
    }

    private companion object {
        const val CHANNEL = "zerofocus/floating_window"
    }
}
