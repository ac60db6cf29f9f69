/*
 * Draws the timer over other apps in a window the service owns, driven by start intents: SHOW adds
 * the window when none exists and the overlay permission holds, then fills it; UPDATE only refills
 * a window that exists; DISMISS removes it. Each fill reads the remaining seconds and
 * TimerService's status, centisecond flag and centisecond value from that intent's extras. The
 * static showing flag follows windowView, so callers can ask without an instance, and each add or
 * remove tells MainActivity. A start that leaves no window ends the service.
 */
package com.pelvovel.zerofocus

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** Shows the timer in a small window over other apps while the overlay permission is granted. */
class FloatingWindowService : Service() {

    /**
     * Set only between addWindow and removeWindow; null means no view is attached, and each path
     * checks it before touching the WindowManager.
     */
    private var windowView: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW -> {
                // The null check keeps a repeated SHOW from adding a second view; without the
                // permission nothing is added and the service stops itself below.
                if (windowView == null && Settings.canDrawOverlays(this)) {
                    addWindow()
                }
                windowView?.let { fill(it, intent) }
            }
            // UPDATE with no window does nothing, so it can never bring the window up.
            ACTION_UPDATE -> windowView?.let { fill(it, intent) }
            ACTION_DISMISS -> removeWindow()
        }
        // Without a window there is nothing to keep running.
        if (windowView == null) stopSelf()
        // Not sticky: after the system kills the process it does not recreate the service, so no
        // window comes back on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes a window still attached when the service is stopped from outside, so neither the
        // view nor the showing flag outlives the service.
        removeWindow()
        super.onDestroy()
    }

    private fun addWindow() {
        val view = LayoutInflater.from(this).inflate(R.layout.floating_timer, null)
        view.findViewById<View>(R.id.breathDot)?.setBackgroundResource(R.drawable.floating_breath_dot)
        view.findViewById<View>(R.id.btnBackToApp)?.setOnClickListener {
            // Only brings MainActivity forward; the window stays up.
            AppBlockerService.bringMainActivityToFront(this)
        }
        view.findViewById<View>(R.id.btnClose)?.setOnClickListener {
            // Close drops the window and ends the service; onDestroy then finds windowView already
            // null.
            removeWindow()
            stopSelf()
        }
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // Not focusable, so key input and focus stay with the app beneath; the window sits in the
        // top end corner, sized to its content.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        windowView = view
        // Set after addView succeeds, so the flag never reports a view that failed to attach.
        showing = true
        MainActivity.notifyFloatingWindowVisibilityChanged(true)
    }

    private fun fill(view: View, intent: Intent) {
        // For 3725 seconds the tests expect 01:02:05 here, and for -65 they expect 01:05.
        val time = TimerService.formatTime(intent.getIntExtra(EXTRA_REMAINING, 0))
        val centiseconds = if (intent.getBooleanExtra(TimerService.EXTRA_SHOW_MILLISECONDS, false)) {
            // Two digits after a point, so 7 centiseconds becomes .07 and the time reads 01:05.07.
            String.format(".%02d", intent.getIntExtra(TimerService.EXTRA_CENTISECONDS, 0))
        } else {
            ""
        }
        view.findViewById<TextView>(R.id.textStatus)?.text = intent.getStringExtra(TimerService.EXTRA_STATUS_TEXT) ?: ""
        view.findViewById<TextView>(R.id.textTime)?.text = time + centiseconds
    }

    private fun removeWindow() {
        // Clearing the field before removeView makes a second call, as from Close followed by
        // onDestroy, return at once.
        val view = windowView ?: return
        windowView = null
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view)
        showing = false
        MainActivity.notifyFloatingWindowVisibilityChanged(false)
    }

    companion object {
        const val ACTION_SHOW = "com.pelvovel.zerofocus.floating.SHOW"
        const val ACTION_UPDATE = "com.pelvovel.zerofocus.floating.UPDATE"
        const val ACTION_DISMISS = "com.pelvovel.zerofocus.floating.DISMISS"
        const val EXTRA_REMAINING = "remaining"

        /**
         * Volatile so a read on another thread sees the main thread's latest write.
         */
        @Volatile
        private var showing = false

        /** Whether the window shows now; callable from any thread. */
        @JvmStatic
        fun isWindowShowing(): Boolean = showing
    }
}
