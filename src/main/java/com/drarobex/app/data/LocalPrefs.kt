package com.drarobex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-local preferences for client-side UI state like
 * "have we notified for update X". Plain SharedPreferences — no secrets here.
 */
class LocalPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("wishlist_prefs", Context.MODE_PRIVATE)

    /** versionCode we've already posted a "new version" notification for. */
    var updateNotifiedForVersion: Int
        get() = prefs.getInt(KEY_UPDATE_NOTIFIED, 0)
        set(v) = prefs.edit().putInt(KEY_UPDATE_NOTIFIED, v).apply()

    private companion object {
        const val KEY_UPDATE_NOTIFIED = "update_notified_for_version"
    }
}
