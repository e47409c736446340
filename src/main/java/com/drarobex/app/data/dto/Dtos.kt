package com.drarobex.app.data.dto

data class RegisterRequest(val inviteCode: String, val displayName: String, val username: String, val password: String)

data class LoginRequest(val username: String, val password: String)

data class ChangePasswordRequest(val currentPassword: String, val newPassword: String)

data class LogoutRequest(val refreshToken: String?)

data class RefreshRequest(val refreshToken: String)

data class TokenPair(val accessToken: String, val refreshToken: String)

data class AuthResponse(val accessToken: String, val refreshToken: String, val user: UserDto)

data class UserDto(val username: String, val displayName: String, val isAdmin: Boolean)

data class MeResponse(val user: UserDto)

data class AdminUserDto(val username: String, val displayName: String, val isAdmin: Boolean)

data class AdminUsersResponse(val users: List<AdminUserDto>)

data class AdminResetRequest(val newPassword: String)

data class AdminResetResponse(val username: String)

data class ErrorEnvelope(val error: String)
