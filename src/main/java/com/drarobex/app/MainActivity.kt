package com.drarobex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.ui.App
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val authRepository = ServiceLocator.authRepository
        authRepository.seedAdminFromStore()
        if (authRepository.isLoggedIn) lifecycleScope.launch { authRepository.refreshMe() }
        setContent { App() }
    }
}
