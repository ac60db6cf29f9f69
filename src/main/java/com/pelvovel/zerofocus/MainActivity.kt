/*
 * Connects a Flutter UI to Android by registering six method channels on the engine, each mapping
 * Dart method names to service intents, settings screens or system queries. Timer and
 * floating-window calls become Intents whose extras are read by TimerService and
 * FloatingWindowService. Blocker calls go to one AppBlockerService held by this activity and
 * stopped in onDestroy. The static currentInstance tracks the resumed activity, so
 * notifyFloatingWindowVisibilityChanged can push events back to Dart through
 * floatingMethodChannel, but only between onResume and onPause.
 */
package com.pelvovel.zerofocus

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Assigned in setupAppBlockerChannel before its handler is registered, so every blocker call
     * finds it set; onDestroy stops it.
     */
    private var appBlockerService: AppBlockerService? = null
    /**
     * Kept for the native-to-Dart direction; while it is null, visibility events are dropped by
     * the safe call in postFloatingWindowVisibilityChanged.
     */
    private var floatingMethodChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is applied again in onResume, so a changed app label is picked up when the
        // activity returns to the front.
        applyRecentTaskTitle()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Each setup call registers its own channel name; registering a handler again on the same
        // name replaces the earlier one.
        setupTimerChannel(flutterEngine)
        setupAppBlockerChannel(flutterEngine)
        setupFloatingWindowChannel(flutterEngine)
        setupPowerOptimizationChannel(flutterEngine)
        setupPlatformUtilsChannel(flutterEngine)
        
        // 添加导航通道处理
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NAVIGATION_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "moveTaskToBack" -> {
                    // 将当前任务移到后台，而不是销毁
                    moveTaskToBack(true)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun setupPlatformUtilsChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PLATFORM_UTILS_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "launchRateUs" -> {
                    // A missing or null argument falls back to this app's own package name.
                    val packageName = call.argument<String>("packageName") ?: this@MainActivity.packageName
                    result.success(MarketRateLauncher.launch(this@MainActivity, packageName))
                }

                else -> result.notImplemented()
            }
        }
    }
    
    override fun onDestroy() {
        // The blocker is held only by this activity, so it is stopped before the activity goes
        // away.
        appBlockerService?.stop()
        // The identity check stops an older instance being destroyed from clearing a newer
        // instance that has already resumed.
        if (currentInstance === this) {
            currentInstance = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Only the resumed activity receives floating-window visibility events.
        currentInstance = this
        applyRecentTaskTitle()
    }

    override fun onPause() {
        // After a pause, visibility events are ignored until the next onResume sets the reference
        // again.
        if (currentInstance === this) {
            currentInstance = null
        }
        super.onPause()
    }
    
    private fun setupTimerChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            TIMER_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startService" -> {
                    // Missing arguments default to 0 seconds, a fixed focus label, and false for
                    // both flags. updateService applies the same defaults.
                    val remaining = call.argument<Int>("remaining") ?: 0
                    val statusText = call.argument<String>("statusText") ?: "专注中"
                    val isBreak = call.argument<Boolean>("isBreak") ?: false
                    val isStopwatch = call.argument<Boolean>("isStopwatch") ?: false
                    startTimerService(TimerService.ACTION_START, remaining, statusText, isBreak, isStopwatch)
                    result.success(null)
                }
                "updateService" -> {
                    val remaining = call.argument<Int>("remaining") ?: 0
                    val statusText = call.argument<String>("statusText") ?: "专注中"
                    val isBreak = call.argument<Boolean>("isBreak") ?: false
                    val isStopwatch = call.argument<Boolean>("isStopwatch") ?: false
                    startTimerService(TimerService.ACTION_UPDATE, remaining, statusText, isBreak, isStopwatch)
                    result.success(null)
                }
                "pauseService" -> {
                    // Pause and stop ignore any Dart arguments and send fixed values.
                    startTimerService(TimerService.ACTION_PAUSE, 0, "已暂停", false, false)
                    result.success(null)
                }
                "stopService" -> {
                    startTimerService(TimerService.ACTION_STOP, 0, "", false, false)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
    
    /**
     * The extras are always written, even when the values are zero or empty, so the receiver never
     * lacks a key.
     */
    private fun startTimerService(action: String, remaining: Int, statusText: String, isBreak: Boolean, isStopwatch: Boolean = false) {
        val intent = Intent(this, TimerService::class.java).apply {
            this.action = action
            putExtra(TimerService.EXTRA_REMAINING_SECONDS, remaining)
            putExtra(TimerService.EXTRA_STATUS_TEXT, statusText)
            putExtra(TimerService.EXTRA_IS_BREAK, isBreak)
            putExtra(TimerService.EXTRA_IS_STOPWATCH, isStopwatch)
        }
        // Only ACTION_START uses startForegroundService on API 26 and later, which obliges the
        // started service to call startForeground shortly afterwards. The update, pause and stop
        // actions use plain startService.
        if (action == TimerService.ACTION_START) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            startService(intent)
        }
    }
    
    private fun setupAppBlockerChannel(flutterEngine: FlutterEngine) {
        // The null check keeps a single instance if configureFlutterEngine runs more than once for
        // this activity.
        if (appBlockerService == null) {
            appBlockerService = AppBlockerService(applicationContext)
        }
        
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            BLOCKER_CHANNEL
        ).setMethodCallHandler { call, result ->
            val blockerService = appBlockerService!!
            when (call.method) {
                "enableBlocking" -> {
                    blockerService.start()
                    result.success(null)
                }
                "disableBlocking" -> {
                    blockerService.stop()
                    result.success(null)
                }
                "updateWhitelist" -> {
                    // A missing list is passed on as an empty list rather than being skipped.
                    val packages = call.argument<List<String>>("packages") ?: emptyList()
                    blockerService.updateWhitelist(packages)
                    result.success(null)
                }
                "checkPermission" -> {
                    result.success(blockerService.hasUsageStatsPermission())
                }
                "requestPermission" -> {
                    // If the settings screen cannot be opened, startActivity throws, and that is
                    // reported as false instead of an error. A true result only means the screen
                    // was opened, not that access was granted.
                    try {
                        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                            // NEW_TASK is needed here because the activity is launched from a
                            // non-activity context.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "isBlocking" -> {
                    result.success(blockerService.isBlocking())
                }
                "getInstalledApps" -> {
                    try {
                        // Any failure is turned into a GET_APPS_ERROR carrying the exception
                        // message, so the Dart side gets a platform error.
                        result.success(blockerService.getInstalledLauncherApps())
                    } catch (e: Exception) {
                        result.error("GET_APPS_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
    
    private fun setupFloatingWindowChannel(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            FLOATING_CHANNEL
        )
        // The channel is kept so that native code can later invoke onVisibilityChanged on it.
        floatingMethodChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "show" -> {
                    // show and update share the argument mapping in sendFloatingWindowIntent and
                    // differ only in the action.
                    sendFloatingWindowIntent(FloatingWindowService.ACTION_SHOW, call)
                    result.success(null)
                }
                "update" -> {
                    sendFloatingWindowIntent(FloatingWindowService.ACTION_UPDATE, call)
                    result.success(null)
                }
                "dismiss" -> {
                    // dismiss carries no extras; only the action matters.
                    val intent = Intent(this@MainActivity, FloatingWindowService::class.java).apply {
                        action = FloatingWindowService.ACTION_DISMISS
                    }
                    startService(intent)
                    result.success(null)
                }
                "checkPermission" -> {
                    result.success(Settings.canDrawOverlays(this@MainActivity))
                }
                "requestPermission" -> {
                    try {
                        // The package URI opens the overlay permission page for this app, not the
                        // general list.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        ).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "isShowing" -> {
                    // This reads FloatingWindowService's static state directly, without sending an
                    // intent.
                    result.success(FloatingWindowService.isWindowShowing())
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun postFloatingWindowVisibilityChanged(isShowing: Boolean) {
        // invokeMethod must run on the main thread, and notifyFloatingWindowVisibilityChanged may
        // be called from any thread, so the call is posted.
        runOnUiThread {
            floatingMethodChannel?.invokeMethod(
                "onVisibilityChanged",
                mapOf("isShowing" to isShowing)
            )
        }
    }

    private fun setupPowerOptimizationChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            POWER_OPT_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "checkIgnoredBatteryOptimization" -> {
                    try {
                        // If the cast yields null, the result is false, meaning "not exempt"
                        // rather than an error.
                        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
                        val isIgnoring = pm?.isIgnoringBatteryOptimizations(packageName) ?: false
                        result.success(isIgnoring)
                    } catch (e: Exception) {
                        result.error("CHECK_POWER_OPT_FAILED", e.message, null)
                    }
                }
                "requestIgnoreBatteryOptimization" -> {
                    // First the per-app exemption dialog is tried; if that throws, the general
                    // optimization list is opened. false is returned only when both launches fail.
                    try {
                        // 尝试直接申请单个应用的电池优化豁免权限 (需要 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:$packageName")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        try {
                            // 若无此权限或报错，退而求其次直接跳转系统的电池优化列表
                            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                            result.success(true)
                        } catch (ex: Exception) {
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
    
    /**
     * remaining uses the FloatingWindowService key, while the other extras reuse TimerService key
     * names, so the service must read those exact keys. Absent values default to 0, an empty
     * string or false.
     */
    private fun sendFloatingWindowIntent(action: String, call: MethodCall) {
        val intent = Intent(this, FloatingWindowService::class.java).apply {
            this.action = action
            putExtra(FloatingWindowService.EXTRA_REMAINING, call.argument<Int>("remaining") ?: 0)
            putExtra(TimerService.EXTRA_STATUS_TEXT, call.argument<String>("statusText") ?: "")
            putExtra(TimerService.EXTRA_IS_BREAK, call.argument<Boolean>("isBreak") ?: false)
            putExtra(TimerService.EXTRA_IS_STOPWATCH, call.argument<Boolean>("isStopwatch") ?: false)
            putExtra(TimerService.EXTRA_SHOW_MILLISECONDS, call.argument<Boolean>("showMilliseconds") ?: false)
            putExtra(TimerService.EXTRA_CENTISECONDS, call.argument<Int>("centiseconds") ?: 0)
        }
        startService(intent)
    }

    private fun applyRecentTaskTitle() {
        val displayName = try {
            // A null or blank label falls back to R.string.app_name, and so does any exception
            // thrown while loading it.
            applicationInfo.loadLabel(packageManager)?.toString()?.takeIf { it.isNotBlank() }
                ?: getString(R.string.app_name)
        } catch (_: Exception) {
            getString(R.string.app_name)
        }
        title = displayName
        // The TaskDescription label is the one shown for this task in the recent-apps screen.
        setTaskDescription(ActivityManager.TaskDescription(displayName))
    }

    companion object {
        /**
         * These names must match the Dart side exactly; the platform-utils name follows a
         * different pattern but the same rule applies.
         */
        private const val TIMER_CHANNEL = "zerofocus/timer_service"
        private const val BLOCKER_CHANNEL = "zerofocus/app_blocker"
        private const val FLOATING_CHANNEL = "zerofocus/floating_window"
        private const val POWER_OPT_CHANNEL = "zerofocus/power_optimization"
        private const val NAVIGATION_CHANNEL = "zerofocus/navigation"
        private const val PLATFORM_UTILS_CHANNEL = "platform-utils-channel"

        /**
         * Volatile because the field is written on the main thread in lifecycle callbacks but may
         * be read from other threads in notifyFloatingWindowVisibilityChanged.
         */
        @Volatile
        private var currentInstance: MainActivity? = null

        @JvmStatic
        fun notifyFloatingWindowVisibilityChanged(isShowing: Boolean) {
            // When no activity is resumed, the event is silently discarded and is not queued for
            // later.
            currentInstance?.postFloatingWindowVisibilityChanged(isShowing)
        }
    }
}
