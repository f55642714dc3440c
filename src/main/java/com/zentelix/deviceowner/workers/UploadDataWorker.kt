/*
 * Hands the upload to a service at once and reports success. The worker's result therefore means
 * only that the start was requested, not that the upload finished. startForegroundService requires
 * the started service to call startForeground soon after it starts.
 */
package com.zentelix.deviceowner.workers

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zentelix.deviceowner.services.UploadAppsService

/**
 * Queued by DrawerActivity when the package table and the server's list differ: starts the
 * foreground UploadAppsService, which builds the full or the diff upload of the package table.
 */
class UploadDataWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        ContextCompat.startForegroundService(
            applicationContext, Intent(applicationContext, UploadAppsService::class.java)
        )
        return Result.success()
    }
}
