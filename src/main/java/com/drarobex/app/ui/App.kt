package com.drarobex.app.ui

import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

// Each lambda here captures something, or the compiler would generate a second ComposableSingletons$AppKt.
@Composable
fun App() = MaterialTheme(content = `ComposableSingletons$AppKt`.appContent)

@Composable
fun CrashReportDialog(crash: String, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(crash)) },
                content = `ComposableSingletons$AppKt`.copyDetailsLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$AppKt`.closeLabel) },
        title = `ComposableSingletons$AppKt`.crashTitle,
        text = { Text(crash) },
    )
}
