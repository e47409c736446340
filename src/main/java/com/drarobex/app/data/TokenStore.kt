/*
 * Keeps auth tokens, a display name and an admin flag in encrypted shared preferences, opened once
 * when the store is constructed. If opening fails, it deletes the prefs file and the default
 * master key entry, then tries once more, and finally falls back to plain private prefs. Every
 * getter and setter swallows exceptions, so a damaged store reads as empty instead of crashing
 * callers.
 */
package com.drarobex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.security.KeyStore

/** Thin wrapper over EncryptedSharedPreferences for auth tokens. */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = buildPrefs(context.applicationContext)

    private fun buildPrefs(context: Context): SharedPreferences {
        return try {
            createEncrypted(context)
        } catch (e: Exception) {
            // The secure storage is unreadable. Reset it and retry once so it
            // can't crash the app on launch.
            Log.w(TAG, "Secure prefs unreadable — resetting and retrying", e)
            // Both the file and the default master key entry are removed so the retry starts from
            // an empty file and a newly built key. Each deletion is wrapped on its own, so a
            // missing file doesn't stop the key deletion.
            resetSecureStorage(context)
            try {
                createEncrypted(context)
            } catch (e2: Exception) {
                // Still failing. Fall back to plain prefs so the app stays usable.
                Log.e(TAG, "Secure prefs still failing — using plain fallback", e2)
                // The fallback file is unencrypted and has a different name. Values saved here
                // won't appear in the secure file if it opens on a later launch.
                context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE)
            }
        }
    }

    private fun createEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun resetSecureStorage(context: Context) {
        runCatching { context.deleteSharedPreferences(PREFS) }
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        }
    }

    var accessToken: String?
        get() = read(KEY_ACCESS)
        set(v) = write(KEY_ACCESS, v)

    var refreshToken: String?
        get() = read(KEY_REFRESH)
        set(v) = write(KEY_REFRESH, v)

    var displayName: String?
        get() = read(KEY_NAME)
        set(v) = write(KEY_NAME, v)

    // Persisted admin flag; a read failure counts as false.
    var isAdmin: Boolean
        get() = try {
            prefs.getBoolean(KEY_IS_ADMIN, false)
        } catch (e: Exception) {
            false
        }
        set(v) { runCatching { prefs.edit().putBoolean(KEY_IS_ADMIN, v).apply() } }

    /**
     * Only the refresh token decides this. A present access token with a blank refresh token still
     * counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !refreshToken.isNullOrBlank()

    /**
     * Both tokens go through one editor, so the in-memory values change together. apply() writes
     * to disk asynchronously.
     */
    fun save(access: String, refresh: String) {
        runCatching {
            prefs.edit()
                .putString(KEY_ACCESS, access)
                .putString(KEY_REFRESH, refresh)
                .apply()
        }
    }

    /**
     * Wipes every key in whichever file is in use, including the display name and admin flag.
     */
    fun clear() {
        runCatching { prefs.edit().clear().apply() }
    }

    // A corrupt/unreadable secure-prefs file must not throw.
    // Treat any read failure as "no stored value".
    private fun read(key: String): String? =
        try {
            prefs.getString(key, null)
        } catch (e: Exception) {
            null
        }

    private fun write(key: String, v: String?) {
        runCatching { prefs.edit().putString(key, v).apply() }
    }

    private companion object {
        const val TAG = "TokenStore"
        const val PREFS = "app_secure_prefs"
        const val FALLBACK_PREFS = "app_secure_prefs_fallback"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_NAME = "display_name"
        const val KEY_IS_ADMIN = "is_admin"
    }
}
