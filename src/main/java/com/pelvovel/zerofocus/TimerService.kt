/*
 * Keeps a foreground notification that mirrors a timer's seconds, and is driven only by intents
 * sent to onStartCommand. START sets every field and enters the foreground. UPDATE and PAUSE
 * change fields and repost the notification under NOTIFICATION_ID. STOP removes the notification
 * and stops the service. The service never counts time itself; remainingSeconds changes only when
 * a caller sends a new value, and isForegroundStarted lets ensureForeground call startForeground
 * only once while running.
 */
package com.pelvovel.zerofocus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlin.math.abs

class TimerService : Service() {

    /**
     * Set once startForeground has been called and cleared on STOP; ensureForeground reads it to
     * decide whether to enter the foreground.
     */
    private var isForegroundStarted = false
    /**
     * Only formatted for display, never decremented here; it is shown as elapsed time in stopwatch
     * mode and as remaining time otherwise.
     */
    private var remainingSeconds = 0
    /**
     * Used as the notification title, and compared with the paused string in buildNotification to
     * detect the paused state.
     */
    private var statusText = ""
    private var isBreak = false
    private var isStopwatch = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls into the else branch, which only makes sure the
        // service is in the foreground.
        when (intent?.action) {
            ACTION_START -> {
                // START resets every field from the extras, defaulting to 0 seconds, the focusing
                // status and false flags, so values from an earlier session do not carry over.
                remainingSeconds = intent.getIntExtra(EXTRA_REMAINING_SECONDS, 0)
                statusText = intent.getStringExtra(EXTRA_STATUS_TEXT) ?: getString(R.string.notif_status_focusing)
                isBreak = intent.getBooleanExtra(EXTRA_IS_BREAK, false)
                isStopwatch = intent.getBooleanExtra(EXTRA_IS_STOPWATCH, false)
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
                isForegroundStarted = true
            }
            ACTION_UPDATE -> {
                // UPDATE keeps the current value for any extra the caller leaves out.
                remainingSeconds = intent.getIntExtra(EXTRA_REMAINING_SECONDS, remainingSeconds)
                statusText = intent.getStringExtra(EXTRA_STATUS_TEXT) ?: statusText
                isBreak = intent.getBooleanExtra(EXTRA_IS_BREAK, isBreak)
                isStopwatch = intent.getBooleanExtra(EXTRA_IS_STOPWATCH, isStopwatch)
                // If UPDATE arrives without a prior START, this posts the notification through
                // startForeground first; updateNotification then reposts it under the same id.
                ensureForeground()
                updateNotification()
            }
            ACTION_PAUSE -> {
                // Only the title changes here; buildNotification sees this text and shows the
                // paused content instead of the time.
                statusText = getString(R.string.notif_status_paused)
                ensureForeground()
                updateNotification()
            }
            ACTION_STOP -> {
                // Cleared together with removing the notification so the flag matches the
                // service's state.
                isForegroundStarted = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> {
                ensureForeground()
            }
        }
        // Asks the system not to recreate the service after it is killed, so a caller has to send
        // START again.
        return START_NOT_STICKY
    }

    private fun ensureForeground() {
        if (!isForegroundStarted) {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
            isForegroundStarted = true
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Default title until START extras arrive; the channel is created here so it exists before
        // the first notification is posted.
        statusText = getString(R.string.notif_status_focusing)
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW, with vibration, sound and badge turned off, keeps the ongoing timer
        // quiet; creating a channel again with the same id does not reset settings the user has
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.notif_channel_desc)
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead
            // of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val timerText = formatTime(remainingSeconds)
        // The pause check comes first, so a paused stopwatch shows the paused content rather than
        // its elapsed time.
        val contentText = when {
            statusText == getString(R.string.notif_status_paused) ->
                getString(R.string.notif_content_paused)
            isStopwatch -> getString(R.string.notif_content_elapsed, timerText)
            else -> getString(R.string.notif_content_remaining, timerText)
        }

        // setOnlyAlertOnce and setSilent keep each repost during updates from sounding or
        // vibrating.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(statusText)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    private fun updateNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same NOTIFICATION_ID replaces the foreground notification in
        // place.
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        const val CHANNEL_ID = "zerofocus_timer"
        /**
         * Shared by startForeground and notify, so every update replaces one notification.
         */
        const val NOTIFICATION_ID = 1001

        const val ACTION_START = "com.pelvovel.zerofocus.timer.START"
        const val ACTION_UPDATE = "com.pelvovel.zerofocus.timer.UPDATE"
        const val ACTION_PAUSE = "com.pelvovel.zerofocus.timer.PAUSE"
        const val ACTION_STOP = "com.pelvovel.zerofocus.timer.STOP"

        const val EXTRA_REMAINING_SECONDS = "remaining_seconds"
        const val EXTRA_CENTISECONDS = "centiseconds"
        const val EXTRA_STATUS_TEXT = "status_text"
        const val EXTRA_IS_BREAK = "is_break"
        const val EXTRA_IS_STOPWATCH = "is_stopwatch"
        const val EXTRA_SHOW_MILLISECONDS = "show_milliseconds"

        /** Shared with FloatingWindowService, whose window shows the same time text. */
        fun formatTime(seconds: Int): String {
            // The sign is dropped, so -75 and 75 both format as 01:15. From one hour up, three
            // fields appear: 3725 gives h 1, m 2, sec 5, which is 01:02:05. Below one hour only
            // minutes and seconds are shown, so 3599 is 59:59.
            val s = abs(seconds)
            return if (s >= 3600) {
                val h = s / 3600
                val m = (s % 3600) / 60
                val sec = s % 60
                String.format("%02d:%02d:%02d", h, m, sec)
            } else {
                val m = s / 60
                val sec = s % 60
                String.format("%02d:%02d", m, sec)
            }
        }
    }
}
