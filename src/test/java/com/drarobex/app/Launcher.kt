package com.drarobex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command, not a test: starts the app against the stub and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        Ui.launch()
        println("First screen: ${Ui.texts()}")
    }
}
