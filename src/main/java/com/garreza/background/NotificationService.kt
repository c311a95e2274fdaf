package com.garreza.background

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Before API 26 AppReceiver starts this plain service instead of enqueueing the job. Each start
 * runs the same news notification work as the job.
 */
class NotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationJobService.goStart(this)
        // Not restarted after the process is killed; the next REGISTER_ALARM starts it again.
        return START_NOT_STICKY
    }
}
