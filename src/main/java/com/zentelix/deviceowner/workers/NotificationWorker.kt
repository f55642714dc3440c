/*
 * Runs as a WorkManager job that posts one notification and reports success. From API 26 a
 * notification needs an existing channel, so doWork creates the channel on every run before
 * posting. Creating a channel that already exists does not reset the user's changes to it.
 */
package com.zentelix.deviceowner.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zentelix.deviceowner.R

/**
 * Queued by DrawerActivity after the first scan of a logged-in install: tells the user the
 * device's packages are now listed.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_first_install))
            .setAutoCancel(true)
            .build()
        // The fixed NOTIFICATION_ID makes a second run replace the earlier notification instead of
        // adding another. setAutoCancel removes it when tapped.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "first_install"
        const val NOTIFICATION_ID = 2
    }
}
