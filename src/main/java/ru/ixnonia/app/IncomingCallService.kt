package ru.ixnonia.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service of an incoming call: keeps the call's notification (CallNotify.NOTIF_ID) up
 * and the ringer going while the call rings.
 */
class IncomingCallService : Service() {
    companion object {
        private var pending: Notification? = null

        fun start(ctx: Context, title: String, body: String, chatId: Int, video: Boolean, notif: Notification, userId: Int) {
            pending = notif
            ctx.startForegroundService(
                Intent(ctx, IncomingCallService::class.java)
                    .putExtra("title", title)
                    .putExtra("body", body)
                    .putExtra("chat_id", chatId)
                    .putExtra("video", video)
                    .putExtra("user_id", userId),
            )
        }

        fun stop(ctx: Context) {
            pending = null
            ctx.stopService(Intent(ctx, IncomingCallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = pending ?: CallNotify.buildNotification(
            this,
            intent?.getStringExtra("title").orEmpty(),
            intent?.getStringExtra("body").orEmpty(),
            intent?.getIntExtra("chat_id", 0) ?: 0,
            intent?.getBooleanExtra("video", false) ?: false,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CallNotify.NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(CallNotify.NOTIF_ID, notif)
        }
        IncomingRinger.start(applicationContext)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
