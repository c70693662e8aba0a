package com.solrevo.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionBridgeTest {
    private val activity = startApp()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("AppBridge") as PermissionBridge

    /** The result that the page's callback got, from the script that the WebView ran last. */
    private fun answer(callbackId: String): String {
        idle(100)
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        return js.substringAfter("window.__appBridgeCallbacks[\"$callbackId\"](").removeSuffix(");")
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun getLocationAnswersWithThePlatformsFixOrThePermissionError() {
        bridge.getLocation("c0")
        assertEquals("Location permission not granted", JSONObject(answer("c0")).getString("error"))

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1
            longitude = 11.5
            time = 1000
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        bridge.getLocation("c1")
        val location = JSONObject(answer("c1"))
        assertEquals(true, location.getBoolean("success"))
        assertEquals(48.1, location.getDouble("latitude"), 0.0)
        assertEquals(11.5, location.getDouble("longitude"), 0.0)
    }
}
