package com.solrevo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity as the launcher would; its spinner would animate for ever otherwise. */
fun startApp(): MainActivity {
    ShadowChoreographer.setPaused(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle(16)
    return activity
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun View.all(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

val MainActivity.webView get() = window.decorView.all().filterIsInstance<WebView>().single()

fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

fun MainActivity.showsSpinner() =
    window.decorView.all().filterIsInstance<ViewRootForTest>().single()
        .semanticsOwner.unmergedRootSemanticsNode.all()
        .any { SemanticsProperties.ProgressBarRangeInfo in it.config }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheWebAppWithItsBridgeAndLoadingOverlay() {
        val activity = startApp()
        val web = shadowOf(activity.webView)
        assertEquals("https://example.com/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AppBridge") is PermissionBridge)
        assertTrue(activity.showsSpinner())

        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        idle(1000)
        assertFalse(activity.showsSpinner())
    }
}
