package com.drarobex.app.util

import android.content.Context
import java.io.File

/** Keeps the last uncaught exception's stack trace so the next launch can show it. */
object CrashLog {
    private fun file(context: Context) = File(context.filesDir, "last_crash.txt")

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { file(app).writeText(error.stackTraceToString()) }
            // The platform's handler still ends the process as usual.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The recorded report, once: it is deleted as it is read. */
    fun consume(context: Context): String? {
        val f = file(context)
        return if (f.exists()) f.readText().also { f.delete() } else null
    }
}
