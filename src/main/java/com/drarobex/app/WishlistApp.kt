package com.drarobex.app

import android.app.Application
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.notify.UpdateCheckJob
import com.drarobex.app.util.CrashLog

class WishlistApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        CrashLog.install(this)
        UpdateCheckJob.schedule(this)
    }
}
