package com.drarobex.app

import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

    fun idle() = repeat(10) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** Runs the app while the in-process backend answers, until found() finds something. */
    fun <T : Any> waitFor(found: () -> T?): T {
        repeat(250) { found()?.let { return it } ?: step() }
        error("Not found in ${texts()}")
    }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

    private fun nodes() = roots.filter { (it as View).isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    fun find(text: String) = waitFor { nodes().firstOrNull { text in it.texts() } }

    fun type(label: String, value: String) = find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))

    fun click(text: String) = find(text).config[SemanticsActions.OnClick].action!!().also { idle() }
}
