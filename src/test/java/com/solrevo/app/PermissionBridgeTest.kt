package com.solrevo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** Answers the activity that the app started for a result, and returns the page's answer. */
    private fun finish(callbackId: String, resultCode: Int, picture: (Intent) -> Uri?): String {
        val started = shadowOf(activity).nextStartedActivityForResult
        picture(started.intent)?.let { uri ->
            activity.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, Intent())
        return answer(callbackId)
    }

    private fun assertJpeg40x30(answer: String) {
        val json = JSONObject(answer)
        assertEquals("image/jpeg", json.getString("mimeType"))
        val jpeg = Base64.decode(json.getString("data"), Base64.DEFAULT)
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(40, bitmap.width)
        assertEquals(30, bitmap.height)
    }

    @Test
    fun takePhotoAnswersWithTheCapturedJpegOrAnError() {
        bridge.takePhoto("t1")
        assertJpeg40x30(finish("t1", Activity.RESULT_OK) { it.getParcelableExtra(MediaStore.EXTRA_OUTPUT) })

        bridge.takePhoto("t2")
        assertEquals("Failed to take photo", JSONObject(finish("t2", Activity.RESULT_CANCELED) { null }).getString("error"))
    }

    @Test
    fun vibrateVibratesTheDeviceForTheGivenTime() {
        bridge.vibrate(300)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
    }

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
