package com.drarobex.app

import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubBackend
import java.net.URI
import java.time.Duration

/** Drives the Compose screens through their semantics, as ui-test would (it isn't served here). */
object Ui {
    val backend by lazy { StubBackend(URI(BuildConfig.API_BASE_URL).port) }
    private val roots = mutableListOf<ViewRootForTest>()

    fun launch() = backend.let {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun resume(activity: ActivityController<MainActivity>) = activity.pause().resume().also { idle() }

    fun idle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

    private fun nodes() = roots.filter { (it as View).isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    private fun node(text: String) = nodes().first { text in it.texts() }

    fun type(label: String, value: String) = node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))

    fun click(text: String) = node(text).config[SemanticsActions.OnClick].action!!().also { idle() }
}
