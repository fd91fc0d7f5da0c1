/*
 * Runs the Xray core as a foreground service that two intent actions drive. ACTION_START promotes
 * the service, starts the core on files/config.json and emits LISTENING. ACTION_STOP, or a start
 * that throws, goes through stop(), which halts the core, emits STOPPED and ends the service. The
 * companion's running flag is the only state the rest of the app shares, and it reads it through
 * isServiceRunning.
 */
package com.jalretia.xray

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File
import libxray.XrayCore

/**
 * Runs the Xray core with files/config.json in the foreground, so a WireGuard app can reach the
 * server through 127.0.0.1. Signals LISTENING when the core starts, STOPPED when it stops or fails.
 */
class CSXrayService : Service() {
    companion object {
        const val ACTION_START = "com.jalretia.xray.ACTION_START"
        const val ACTION_STOP = "com.jalretia.xray.ACTION_STOP"
        private const val CHANNEL = "xray"

        /**
         * Volatile because the service writes the flag and the screen reads it. It lives in the
         * process, so it is false again whenever the process restarts.
         */
        @Volatile
        internal var running = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Promotion comes before starting the core, so the notification exists even when
                // start throws and stop() then removes it.
                startForeground(1, notification())
                try {
                    XrayCore.start(File(filesDir, "config.json").absolutePath)
                    // Set only after start returns, so a start that throws leaves it false.
                    running = true
                    XraySignals.events.tryEmit(XrayStatus.LISTENING)
                } catch (e: Exception) {
                    stop()
                }
            }
            ACTION_STOP -> stop()
        }
        // After killing the service the system does not recreate it with a redelivered intent, so
        // the core runs again only on a new ACTION_START.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // stop() ends with stopSelf, so after a STOP command onDestroy sees running as false and
        // does not stop the core or emit STOPPED a second time.
        if (running) stop()
        super.onDestroy()
    }

    private fun stop() {
        XrayCore.stop()
        running = false
        XraySignals.events.tryEmit(XrayStatus.STOPPED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists does not add another one, so running this on
        // every start keeps a single "xray" channel.
        val channel = NotificationChannel(CHANNEL, "Xray", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Xray is running")
            .setOngoing(true)
            .build()
    }
}

/** Whether the service runs the core (the service lives in the app's process). */
fun isServiceRunning(context: Context): Boolean = CSXrayService.running
