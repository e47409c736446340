package com.drarobex.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared auth flags, backed by mutableStateOf so Compose observes changes.
 */
object AuthState {
    /**
     * Reset to false after each successful register, login or password change.
     */
    var sessionExpired by mutableStateOf(false)
    var isAdmin by mutableStateOf(false)
}
