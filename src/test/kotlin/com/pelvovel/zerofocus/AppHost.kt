/*
 * Test harness around MainActivity: it reaches the activity engine's BinaryMessenger to call
 * channel handlers as Dart would and to record what is sent back, then runs the services those
 * calls started. Services are kept in a map by class name, and a service that stopped itself is
 * destroyed and dropped, so its next start builds a new one. Helpers read notifications, the
 * floating timer window and fake installed packages through Robolectric shadows.
 */
package com.pelvovel.zerofocus

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Runs MainActivity under Robolectric as Android would, plays the Dart side of its channels, and
 * delivers the services it starts: one instance per service class, each start handed to that
 * instance until it stops itself.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume, so configureFlutterEngine has
     * run and the handlers are set before any call.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** What MethodChannel.invokeMethod sent to the Dart side, in order. */
    val dartCalls = mutableListOf<Pair<String, MethodCall>>()

    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    init {
        // Each invokeMethod toward Dart is appended here; the list grows until a caller clears it.
        messenger.dartSide = { channel, call -> dartCalls += channel to call }
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): BinaryMessenger.Reply? {
        val reply = messenger.callFromDart(channel, method, arguments)
        // Services the call started run right after it, so the caller sees their effect in the
        // same step.
        runServices()
        return reply
    }

    /** Installs [packageName] with one activity that handles [filter]. */
    fun installApp(packageName: String, filter: IntentFilter, versionCode: Long = 1, label: String = packageName) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            // The version lets tests put store apps on either side of a version threshold, such as
            // 83999 and 84000.
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        // Each fake app gets one activity named <package>.Main that carries the filter, so intent
        // queries can find it.
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter)
    }

    /** The posted notifications by id, each as "title | text". */
    fun notifications(): Map<Int, String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.associate {
            val extras = it.notification.extras
            // A missing title or text prints as null inside the string.
            it.id to "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    /** FloatingWindowService's window while it shows. */
    fun floatingWindow(): View? =
        (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl)
            .views.firstOrNull { it.findViewById<View>(R.id.textTime) != null }

    /**
     * Null when the class never started or has stopped itself since.
     */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            // Loops until the queue is empty, so starts queued by a service's own startCommand run
            // too.
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            // The first start of a class creates its instance; later starts reuse it, as with a
            // running service on a device.
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // startId counts up across all services, so each start gets a new id.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Only after all starts, every service that called stopSelf is destroyed and forgotten.
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        // Runs whatever the services posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
