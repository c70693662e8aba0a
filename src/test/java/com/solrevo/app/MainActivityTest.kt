/*
 * Launches MainActivity under Robolectric and checks its start-up: the loaded URL, the AppBridge
 * object and the spinner, the launch permission request with its rationale dialog, and the
 * biometric lock. The helpers start the activity with the Choreographer paused, move the main
 * looper's clock forward with idle, and walk the view and semantics trees. That walk finds the
 * single WebView and any progress indicator. Time passes only through idle, so each delayed step
 * is pinned down by how many milliseconds a test waits.
 */
package com.solrevo.app

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts MainActivity as the launcher would, with the Choreographer paused: the loading spinner
 * animates for ever, so frames run only while a test idles the main looper.
 */
fun startApp(): MainActivity {
    ShadowChoreographer.setPaused(true)
    // setup() takes the activity through create, start, postCreate, resume and visible.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // One 16 ms step runs the work posted during start-up, so the views exist before callers
    // search for them.
    idle(16)
    return activity
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun View.all(): Sequence<View> {
    // A plain View yields null children, which orEmpty turns into none; the walk is depth-first,
    // with each view before its descendants.
    val children = (this as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) } }
    return sequenceOf(this) + children.orEmpty().asSequence().flatMap { it.all() }
}

/**
 * single() throws unless the window holds exactly one WebView.
 */
val MainActivity.webView get() = window.decorView.all().filterIsInstance<WebView>().single()

fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

/**
 * Uses unmerged semantics, so a progress node merged into a parent is still found; any node with
 * ProgressBarRangeInfo counts.
 */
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

        // Robolectric's WebView loads nothing, so the test calls the client's callback itself;
        // idle(1000) then lets the overlay finish fading out.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        idle(1000)
        assertFalse(activity.showsSpinner())
    }

    @Test
    fun launchRequestsLocationAndMediaPermissionsAfterTheirRationale() {
        val launchPermissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        )
        assertEquals(launchPermissions, shadowOf(startApp()).lastRequestedPermission.requestedPermissions.toList())

        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // Flagging one of the four permissions is enough to put the rationale dialog before the
        // request on every later launch.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true)
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            val activity = startApp()
            assertNull(shadowOf(activity).lastRequestedPermission)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Permissions Required", shadowOf(dialog).title)
            assertTrue(shadowOf(dialog).message.endsWith(
                "\n\n• Location access for location-based features\n• Storage access for saving and loading files"))
            dialog.getButton(button).performClick()
            idle(16)
            val requested = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()
            // The negative button leaves no request at all; the positive one asks for the same
            // four permissions.
            assertEquals(if (button == DialogInterface.BUTTON_POSITIVE) launchPermissions else null, requested)
        }
    }

    @Test
    fun biometricLockPromptsAfterResumeWhenAnAuthenticatorIsThere() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
        // With no authenticator, a full second passes without a prompt and the activity stays
        // open.
        biometrics.setCanAuthenticate(false)
        val open = startApp()
        idle(1000)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertFalse(open.isFinishing)

        biometrics.setCanAuthenticate(true)
        val locked = startApp()
        // Counting startApp's own 16 ms, the prompt appears between 416 and 616 ms after setup,
        // not at once.
        idle(400)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        idle(200)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle(16)
        // Cancelling the prompt finishes the locked activity.
        assertTrue(locked.isFinishing)
    }
}
