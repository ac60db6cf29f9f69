/*
 * Runs the app as a scripted session rather than a check: each non-blank line of the calls file
 * becomes one channel call through AppHost, and the results print to standard output. After a call
 * it drains the started activities, granting the overlay or usage-access permission when its
 * settings screen opens, then prints new or changed notifications, removed ones, the floating
 * window's text and the calls sent to Dart, which it then clears.
 */
package com.pelvovel.zerofocus

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.widget.TextView

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The start: runs MainActivity in its host, Robolectric, and plays the Dart side from the file that
 * -Dcalls names, one `channel method {json arguments}` a line. After each call it prints the reply
 * and what changed. Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class ZeroFocusStart {

    @Test
    fun run() {
        val host = AppHost()
        val app = host.app
        println("started MainActivity, title ${host.activity.title}")
        var notifications = host.notifications()
        // Without -Dcalls the property is null and File throws, so the run stops before any call.
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // The limit of 3 keeps the JSON arguments, spaces and all, as one part.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            println("> $line")
            // The JSON object becomes plain maps and lists, the shape MethodCall.argument reads.
            println("  reply: ${host.call(parts[0], parts[1], parts.getOrNull(2)?.let { plain(JSONObject(it)) as Map<String, Any?> })}")
            while (true) {
                // Drains every activity the call started, printing each in order.
                val started = shadowOf(app).nextStartedActivity ?: break
                println("  activity started: action ${started.action}, data ${started.data}, package ${started.`package`}")
                // On these screens the user grants the permission.
                when (started.action) {
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> ShadowSettings.setCanDrawOverlays(true)
                    Settings.ACTION_USAGE_ACCESS_SETTINGS -> shadowOf(app.getSystemService(AppOpsManager::class.java))
                        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
                }
            }
            val now = host.notifications()
            // Only new ids or changed text print, compared with the map kept from the previous
            // line.
            now.filter { (id, text) -> notifications[id] != text }.forEach { (id, text) -> println("  notification $id: $text") }
            (notifications.keys - now.keys).forEach { println("  notification $it removed") }
            notifications = now
            host.floatingWindow()?.let { window ->
                val text = { id: Int -> window.findViewById<TextView>(id)?.text }
                println("  floating window: ${text(R.id.textStatus)} ${text(R.id.textTime)}")
            }
            host.dartCalls.forEach { (channel, call) -> println("  to Dart on $channel: ${call.method} ${call.arguments}") }
            // Cleared after printing, so each line shows only its own calls to Dart.
            host.dartCalls.clear()
        }
    }

    /**
     * Converts nested JSON recursively; JSONObject.NULL becomes Kotlin null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
