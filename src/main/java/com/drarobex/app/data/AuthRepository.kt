/*
 * Handles sign-in, registration, password changes, admin user calls and logout against the API,
 * with each request wrapped in safeCall using the error adapter. Register, login and password
 * change share persistAndMap: on success it saves the token pair, display name and admin flag in
 * the token store. It also copies the admin flag, and a cleared session-expired flag, into the
 * Compose-observed AuthState. Admin calls return server data without changing stored state. Logout
 * clears the store even when the server call fails.
 */
package com.drarobex.app.data

import com.squareup.moshi.JsonAdapter
import com.drarobex.app.data.dto.AdminResetRequest
import com.drarobex.app.data.dto.AdminResetResponse
import com.drarobex.app.data.dto.AdminUserDto
import com.drarobex.app.data.dto.AuthResponse
import com.drarobex.app.data.dto.ChangePasswordRequest
import com.drarobex.app.data.dto.ErrorEnvelope
import com.drarobex.app.data.dto.LoginRequest
import com.drarobex.app.data.dto.LogoutRequest
import com.drarobex.app.data.dto.RegisterRequest
import com.drarobex.app.data.dto.UserDto
import com.drarobex.app.util.ApiResult
import com.drarobex.app.util.safeCall

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    val isLoggedIn: Boolean get() = tokenStore.isLoggedIn
    /**
     * A null stored name is exposed as an empty string.
     */
    val displayName: String get() = tokenStore.displayName.orEmpty()
    val isAdmin: Boolean get() = tokenStore.isAdmin

    suspend fun register(
        inviteCode: String,
        displayName: String,
        username: String,
        password: String,
    ): ApiResult<UserDto> =
        persistAndMap(safeCall(errorAdapter) { api.register(RegisterRequest(inviteCode, displayName, username, password)) })

    suspend fun login(username: String, password: String): ApiResult<UserDto> =
        persistAndMap(safeCall(errorAdapter) { api.login(LoginRequest(username = username, password = password)) })

    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<UserDto> =
        persistAndMap(safeCall(errorAdapter) { api.changePassword(ChangePasswordRequest(currentPassword, newPassword)) })

    suspend fun adminListUsers(): ApiResult<List<AdminUserDto>> =
        safeCall(errorAdapter) { api.adminUsers().users }

    suspend fun adminResetPassword(username: String, newPassword: String): ApiResult<AdminResetResponse> =
        safeCall(errorAdapter) { api.adminResetPassword(username, AdminResetRequest(newPassword)) }

    // Refresh the display name / admin flag from the server.
    suspend fun refreshMe() {
        val r = safeCall(errorAdapter) { api.me() }
        if (r is ApiResult.Success) {
            tokenStore.displayName = r.data.user.displayName
            tokenStore.isAdmin = r.data.user.isAdmin
            // AuthState is updated alongside the store so observing screens see the new flag. On a
            // failed call both keep their previous values.
            AuthState.isAdmin = r.data.user.isAdmin
        }
    }

    // Seed the admin flag synchronously from the token store.
    fun seedAdminFromStore() { AuthState.isAdmin = tokenStore.isAdmin }

    suspend fun logout() {
        // The refresh token is read before clear() wipes it. Any exception from the logout call is
        // swallowed, so the local store is still cleared.
        val refresh = tokenStore.refreshToken
        try { api.logout(LogoutRequest(refresh)) } catch (_: Exception) { /* best effort */ }
        tokenStore.clear()
    }

    private fun persistAndMap(result: ApiResult<AuthResponse>): ApiResult<UserDto> {
        if (result is ApiResult.Success) {
            val resp = result.data
            tokenStore.save(resp.accessToken, resp.refreshToken)
            tokenStore.displayName = resp.user.displayName
            tokenStore.isAdmin = resp.user.isAdmin
            AuthState.isAdmin = resp.user.isAdmin
            AuthState.sessionExpired = false
            return ApiResult.Success(resp.user)
        }
        // Only non-Success results reach this line, so the failure is returned without being
        // rebuilt.
        @Suppress("UNCHECKED_CAST")
        return result as ApiResult<UserDto>
    }
}
