package com.drarobex.app.notify

import android.app.*
import android.app.job.*
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.drarobex.app.MainActivity
import com.drarobex.app.R
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.update.UpdateChecker
import com.drarobex.app.update.UpdateInfo
import kotlinx.coroutines.*
import java.util.concurrent.TimeUnit

object UpdateNotices {
    private const val CHANNEL = "updates"
    private const val NOTICE_ID = 1

    /** Posts the "update available" notice, at most once per versionCode. */
    fun post(context: Context, info: UpdateInfo) {
        val prefs = ServiceLocator.prefs
        if (prefs.updateNotifiedForVersion == info.versionCode) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notice = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_wishlist)
            .setContentTitle("Update available")
            .setContentText("Version ${info.versionName} is ready to install")
            .setContentIntent(open)
            .build()
        manager.notify(NOTICE_ID, notice)
        prefs.updateNotifiedForVersion = info.versionCode
    }

    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTICE_ID)
    }
}

/** The periodic background check, run while signed in. */
class UpdateCheckJob : JobService() {
    private val scope = MainScope()

    override fun onStartJob(params: JobParameters?): Boolean {
        if (!ServiceLocator.authRepository.isLoggedIn) return false
        scope.launch {
            UpdateChecker.check()?.let { UpdateNotices.post(this@UpdateCheckJob, it) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        scope.cancel()
        return true
    }

    companion object {
        fun schedule(context: Context) {
            val job = JobInfo.Builder(1, ComponentName(context, UpdateCheckJob::class.java))
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            context.getSystemService(JobScheduler::class.java)?.schedule(job)
        }
    }
}
