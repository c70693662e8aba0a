/*
 * Exercises each PermissionBridge method the page can call, on the bridge that a freshly started
 * MainActivity registered as AppBridge. Direct results are asserted as returned. Callback answers
 * are read back from the last script the WebView evaluated, after idling the main looper.
 * Permission requests, pickers and the camera appear as activities started for result. The helpers
 * answer them through the shadow activity the way the system or another app would, so each test
 * controls grants, rationale flags, system features and platform location fixes.
 */
package com.solrevo.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionBridgeTest {
    /**
     * JUnit builds a new instance for each test, so every test starts its own activity.
     */
    private val activity = startApp()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("AppBridge") as PermissionBridge

    /**
     * Runs after activity and bridge exist, because Kotlin runs property initialisers and init
     * blocks in declaration order.
     */
    init {
        // FileProvider keeps each authority's roots in a static map, and each test has its own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The result that the page's callback got, from the script that the WebView ran last. */
    private fun answer(callbackId: String): String {
        // Lets work that the bridge posted to the main looper run before the script is read.
        idle(100)
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        // For id r1 and the script window.__appBridgeCallbacks["r1"](true); this returns true. If
        // the id is absent, substringAfter returns the whole script and the caller's assertion
        // fails on it.
        return js.substringAfter("window.__appBridgeCallbacks[\"$callbackId\"](").removeSuffix(");")
    }

    private fun error(callbackId: String) = JSONObject(answer(callbackId)).getString("error")

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Answers the system's permission request that the activity started last, as the user would. */
    private fun answerPermissionRequest(granted: Boolean) {
        // nextStartedActivityForResult removes the pending start it returns, so each call answers
        // the next outstanding request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every name gets the same answer: three names with granted false give three
        // PERMISSION_DENIED.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Names and results go back together, as the system's reply carries them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Writes a 40x30 picture to the Uri that [picture] gives for the started activity, or cancels it. */
    private fun finishStarted(callbackId: String, picture: (Intent) -> Uri?): String {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // A null Uri plays a user who backs out: nothing is written and the result is
        // RESULT_CANCELED.
        val uri = picture(started)
        // The picture goes in as PNG, so a JPEG answer shows that the bridge re-encoded it.
        uri?.let { activity.contentResolver.openOutputStream(it)!!.use { out ->
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        } }
        shadowOf(activity).receiveResult(started, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(uri))
        return answer(callbackId)
    }

    /** Calls the bridge as the page does: the JavascriptInterface method with that name and number of arguments. */
    private fun callFromPage(name: String, vararg args: String) = PermissionBridge::class.java.methods
        .single { it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java) }
        .invoke(bridge, *args)

    private fun assertJpeg40x30(answer: String) {
        val json = JSONObject(answer)
        assertEquals("image/jpeg", json.getString("mimeType"))
        val jpeg = Base64.decode(json.getString("data"), Base64.DEFAULT)
        // JPEG data starts with the bytes FF D8; masking with 0xFF turns Kotlin's signed bytes
        // into 0 to 255 for the comparison.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 40x30 picture comes back at the same size, neither scaled nor cropped.
        assertEquals(40 to 30, bitmap.width to bitmap.height)
    }

    @Test
    fun requestPermissionCallsBackTheAnswer() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // A permission that is already granted answers true; Location with a capital shows that
        // the name's case is ignored.
        bridge.requestPermission("Location", "r1")
        assertEquals("true", answer("r1"))

        answerPermissionRequest(false) // the request at launch; the system takes one at a time
        bridge.requestPermission("camera", "r2")
        // camera asks for CAMERA alone.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionRequest(true)
        assertEquals("true", answer("r2"))

        // With the rationale flag on, a dialog comes first, and its negative button answers false.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        bridge.requestPermission("microphone", "r3")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Permission Required", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("false", answer("r3"))

        // A name the bridge does not know answers false rather than an error.
        bridge.requestPermission("sms", "r4")
        assertEquals("false", answer("r4"))
    }

    @Test
    fun hasPermissionTellsGrantedFromNotAndUnknown() {
        grant(Manifest.permission.READ_CONTACTS)
        assertTrue(bridge.hasPermission("contacts"))
        assertFalse(bridge.hasPermission("camera"))
        // An unknown name is reported as not granted.
        assertFalse(bridge.hasPermission("sms"))
        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.hasPermission("notifications"))
    }

    @Test
    fun pickImageAnswersWithThePickedJpegOrAnError() {
        // A FileProvider Uri under cacheDir is one that finishStarted can write to and the bridge
        // can read as content.
        val picked = FileProvider.getUriForFile(activity, "com.solrevo.app.fileprovider", File(activity.cacheDir, "picked.png"))
        bridge.pickImage("p1")
        assertJpeg40x30(finishStarted("p1") { picked })

        bridge.pickImage("p2")
        // A cancelled pick answers with an error object, not an empty image.
        finishStarted("p2") { null }
        assertEquals("Failed to pick image", error("p2"))
    }

    @Test
    fun takePhotoAnswersWithTheCapturedJpegOrAnError() {
        bridge.takePhoto("t1")
        // The bridge names the photo's destination in EXTRA_OUTPUT, so the picture is written
        // there, as a camera app would do before returning OK.
        assertJpeg40x30(finishStarted("t1") { it.getParcelableExtra(MediaStore.EXTRA_OUTPUT) })

        bridge.takePhoto("t2")
        finishStarted("t2") { null }
        assertEquals("Failed to take photo", error("t2"))
    }

    @Test
    fun copyToClipboardPutsTheTextOnTheClipboard() {
        assertTrue(bridge.copyToClipboard("copied"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun savedDataRoundTripsUntilRemoved() {
        bridge.saveData("k", "v")
        assertEquals("v", bridge.getData("k"))
        bridge.removeData("k")
        // After removal, getData returns an empty string, not null.
        assertEquals("", bridge.getData("k"))
    }

    @Test
    fun showToastShowsTheMessageLongOrShort() {
        // The duration is matched ignoring case: LONG gives LENGTH_LONG, while short and the
        // one-argument form give LENGTH_SHORT.
        bridge.showToast("Long one", "LONG")
        assertEquals("Long one", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        bridge.showToast("Short one", "short")
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        callFromPage("showToast", "Default one")
        assertEquals("Default one", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun hasFeatureAsksThePackageManager() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertTrue(bridge.hasFeature("Camera"))
        assertFalse(bridge.hasFeature("nfc"))
        // A feature name that the bridge does not map answers false.
        assertFalse(bridge.hasFeature("teleporter"))
    }

    @Test
    fun shareContentStartsAChooserForTheTextAndUrl() {
        // Worked pairs: with a URL the text is title, newline, URL; with an empty URL it is the
        // title alone.
        for ((url, text) in listOf("https://example.com/a" to "Look\nhttps://example.com/a", "" to "Look")) {
            bridge.shareContent("Look", url)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
        }
        // The one-argument form shares only the text.
        callFromPage("shareContent", "Text only")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Text only", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openExternalBrowserViewsTheUrl() {
        bridge.openExternalBrowser("https://example.com/out")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/out", view.dataString)
    }

    @Test
    fun getAllContactsAnswersItsError() {
        // The answer is a JSON object with an error field instead of contacts.
        assertEquals("Contacts permission not enabled in app settings", JSONObject(bridge.getAllContacts()).getString("error"))
    }

    @Test
    fun deviceAndAppInfoComeFromBuildAndTheManifest() {
        val device = JSONObject(bridge.getDeviceInfo())
        assertEquals(Build.MODEL, device.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdkVersion"))
        val app = JSONObject(bridge.getAppInfo())
        assertEquals("com.solrevo.app", app.getString("packageName"))
        // versionName and versionCode are those of the app under test.
        assertEquals("1.0", app.getString("versionName"))
        assertEquals(1, app.getInt("versionCode"))
    }

    @Test
    fun logPrintsTheTaggedMessage() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // The bridge's message is read from standard output; finally puts the console back even if
        // log throws.
        System.setOut(PrintStream(out))
        try {
            bridge.log("page", "hello")
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString().contains("WebView[page]: hello"))
    }

    @Test
    fun vibrateVibratesTheDeviceForTheGivenTime() {
        // The duration reaches the vibrator unchanged: 300 goes in, and the vibrator runs for 300
        // ms.
        bridge.vibrate(300)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
    }

    @Test
    fun getLocationAnswersWithThePlatformsFixOrThePermissionError() {
        bridge.getLocation("c0")
        // Without location permission, the callback gets an error object.
        assertEquals("Location permission not granted", error("c0"))

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // The location client returns the newest last-known fix by time across enabled providers,
        // so this GPS fix is the one answered.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1
            longitude = 11.5
            time = 1000
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        bridge.getLocation("c1")
        val location = JSONObject(answer("c1"))
        assertEquals(true, location.getBoolean("success"))
        // A delta of 0.0 demands the exact coordinates, so the bridge must pass them through
        // unrounded.
        assertEquals(48.1, location.getDouble("latitude"), 0.0)
        assertEquals(11.5, location.getDouble("longitude"), 0.0)
    }
}
