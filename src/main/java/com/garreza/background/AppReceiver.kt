/*
 * Receives a broadcast and starts the notification work in the form the running Android version
 * allows.
 */
package com.garreza.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class AppReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("<<AppReceiver>>", "RECEIVER !!")
        // Below Android O (API 26) the service is started directly; from O on, background service
        // starts are restricted, so the work is enqueued through NotificationJobService.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.O){
            // Antes de ON son services vanilla
            val notificationServiceIntent = Intent(context, NotificationService::class.java)
            context.startService(notificationServiceIntent)
        }else{
            // Desde la API ON es un job-service
            val jobIntent=  Intent(context,NotificationJobService::class.java)
            NotificationJobService.enqueueWork(context, jobIntent)
        }

    }
}
