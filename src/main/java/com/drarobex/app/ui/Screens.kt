package com.drarobex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.drarobex.app.R
import com.drarobex.app.data.AuthState
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.data.dto.AdminUserDto
import com.drarobex.app.update.UpdateInfo
import com.drarobex.app.util.ApiResult
import kotlinx.coroutines.launch

@Composable
private fun Screen(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

@Composable
private fun Field(label: String, state: MutableState<String>, secret: Boolean = false) = OutlinedTextField(
    state.value,
    { state.value = it },
    label = { Text(label) },
    singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

private fun ApiResult<*>.problem(): String? = when (this) {
    is ApiResult.Success -> null
    is ApiResult.Error -> message
    is ApiResult.NetworkError -> "Can't reach the server"
}

@Composable
fun AuthScreen(onAuthenticated: () -> Unit) {
    val authRepository = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    var register by remember { mutableStateOf(false) }
    val invite = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Screen {
        Text(if (register) "Create an account" else "Sign in", style = MaterialTheme.typography.headlineSmall)
        if (register) {
            Field("Invite code", invite)
            Field("Display name", name)
        }
        Field("Username", username)
        Field("Password", password, secret = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            scope.launch {
                val result = if (register) {
                    authRepository.register(invite.value, name.value, username.value, password.value)
                } else {
                    authRepository.login(username.value, password.value)
                }
                error = result.problem()
                if (error == null) onAuthenticated()
            }
        }) { Text(if (register) "Register" else "Log in") }
        TextButton(onClick = { register = !register; error = null }) {
            Text(if (register) "I have an account" else "Register with an invite code")
        }
    }
}

@Composable
fun MainScreen(update: UpdateInfo?, onOpenUpdate: () -> Unit, onOpenSettings: () -> Unit) = Screen {
    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
    if (update != null) {
        Text("Version ${update.versionName} is available")
        Button(onClick = onOpenUpdate) { Text("Update") }
    }
    TextButton(onClick = onOpenSettings) { Text("Settings") }
}

@Composable
fun SettingsScreen(onClose: () -> Unit, onLoggedOut: () -> Unit) {
    val authRepository = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    Screen {
        TextButton(onClick = onClose) { Text("Back") }
        Text("Signed in as ${authRepository.displayName}")
        Field("Current password", current, secret = true)
        Field("New password", new, secret = true)
        Button(onClick = {
            scope.launch {
                status = authRepository.changePassword(current.value, new.value).problem() ?: "Password changed"
            }
        }) { Text("Change password") }
        status?.let { Text(it) }
        if (AuthState.isAdmin) AdminSection()
        Button(onClick = {
            scope.launch {
                authRepository.logout()
                onLoggedOut()
            }
        }) { Text("Log out") }
    }
}

@Composable
private fun AdminSection() {
    val authRepository = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf(emptyList<AdminUserDto>()) }
    var chosen by remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        when (val result = authRepository.adminListUsers()) {
            is ApiResult.Success -> users = result.data
            else -> status = result.problem()
        }
    }
    Text("Users")
    users.forEach { user ->
        Text("${user.displayName} (${user.username})", Modifier.clickable { chosen = user.username })
    }
    chosen?.let { username ->
        Field("New password for $username", password, secret = true)
        Button(onClick = {
            scope.launch {
                status = authRepository.adminResetPassword(username, password.value).problem()
                    ?: "Password reset for $username"
            }
        }) { Text("Reset password") }
    }
    status?.let { Text(it) }
}
