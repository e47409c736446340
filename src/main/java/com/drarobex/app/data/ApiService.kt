package com.drarobex.app.data

import com.drarobex.app.data.dto.*
import com.drarobex.app.update.UpdateInfo
import okhttp3.ResponseBody
import retrofit2.http.*

interface ApiService {
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenPair

    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest)

    @GET("api/me")
    suspend fun me(): MeResponse

    @POST("api/me/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): AuthResponse

    @GET("api/admin/users")
    suspend fun adminUsers(): AdminUsersResponse

    @POST("api/admin/users/{username}/password")
    suspend fun adminResetPassword(@Path("username") username: String, @Body body: AdminResetRequest): AdminResetResponse

    @GET("api/releases/latest")
    suspend fun latestRelease(): UpdateInfo

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
