package com.solrevo.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * JavaScript bridge interface to expose native Android permission functionality to the WebView
 * This enables web content to request and use native permissions via JavaScript
 */
class PermissionBridge(private val activity: MainActivity, private val webView: WebView) {
    
    /**
     * Request a permission from the user
     * @param permission String identifier for the permission type ('location', 'contacts', etc.)
     * @param callbackId ID for the JavaScript callback to execute when permission is granted/denied
     */
    @JavascriptInterface
    fun requestPermission(permission: String, callbackId: String) {
        // Kotlin's lowercase() ignores the device locale, so "Location" and "LOCATION" both match.
        val type = permission.lowercase()
        
        val (androidPermission, explanation) = when (type) {
            "location" -> Pair(Manifest.permission.ACCESS_FINE_LOCATION, 
                          "Location access is needed for location-based features")
            
            // Storage permission
            "storage" -> Pair(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.READ_MEDIA_IMAGES
                else
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                "Storage access is needed for saving and loading files"
            )
            
            // Camera permission
            "camera" -> Pair(
                Manifest.permission.CAMERA,
                "Camera access is needed for taking photos"
            )
            
            // Microphone permission
            "microphone" -> Pair(
                Manifest.permission.RECORD_AUDIO, 
                "Microphone access is needed for audio recording"
            )
            
            // Audio permission (microphone)
            "audio" -> Pair(
                Manifest.permission.RECORD_AUDIO,
                "Microphone access is needed for audio recording"
            )
            
            // Contact permission 
            "contacts" -> Pair(
                Manifest.permission.READ_CONTACTS,
                "Contacts access is needed for contact-related features"
            )
            
            // Notification Permission for Android 13+
            "notifications" -> Pair(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.POST_NOTIFICATIONS
                } else {
                    // Notifications permission auto granted on older versions
                    ""
                },
                "Notification permission is needed for push notifications"
            )
            
            else -> {
                // Unknown types answer false at once without prompting, the same as a denial.
                executeCallback(callbackId, "false")
                return
            }
        }
        
        // An empty permission name marks a type that needs no runtime permission on this device;
        // the callback gets true without a prompt.
        if (androidPermission.isEmpty()) {
            // Permission is implicitly granted (e.g., notifications on older Android versions)
            executeCallback(callbackId, "true")
            return
        }
        
        // The rationale receives the type as sent, before lowercasing.
        activity.requestPermissionWithRationale(
            androidPermission,
            permission,
            explanation
        ) { isGranted ->
            executeCallback(callbackId, if (isGranted) "true" else "false")
        }
    }
    
    /**
     * Check if a permission is granted
     * @param permission String identifier for the permission type
     * @return true if the permission is granted, false otherwise
     */
    @JavascriptInterface
    fun hasPermission(permission: String): Boolean {
        val type = permission.lowercase()
        
        // This table must stay in step with the one in requestPermission, or a granted request
        // could later report false.
        val androidPermission = when (type) {
            "location" -> Manifest.permission.ACCESS_FINE_LOCATION
            
            "storage" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // From Android 13 this checks image access only, not general file access.
                Manifest.permission.READ_MEDIA_IMAGES
            else
                Manifest.permission.READ_EXTERNAL_STORAGE
            "camera" -> Manifest.permission.CAMERA
            "microphone" -> Manifest.permission.RECORD_AUDIO
            "audio" -> Manifest.permission.RECORD_AUDIO
            "contacts" -> Manifest.permission.READ_CONTACTS
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.POST_NOTIFICATIONS
            else
                return true // implicitly granted before Android 13
            
            else -> return false
        }
        
        return ContextCompat.checkSelfPermission(activity, androidPermission) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Get the current location
     * @param callbackId ID for the JavaScript callback
     */
    @JavascriptInterface
    fun getLocation(callbackId: String) {
        // This only checks the permission; the caller must obtain it first through
        // requestPermission.
        if (!hasPermission("location")) {
            executeCallback(callbackId, errorResponse("Location permission not granted"))
            return
        }
        
        // A null location is reported as an error object, never as partial data.
        activity.getCurrentLocation { location ->
            if (location != null) {
                val locationJson = JSONObject().apply {
                    put("success", true)
                    put("latitude", location.latitude)
                    put("longitude", location.longitude)
                    put("accuracy", location.accuracy)
                    put("altitude", location.altitude)
                    put("speed", location.speed)
                    put("bearing", location.bearing)
                    put("timestamp", location.time)
                }
                
                executeCallback(callbackId, locationJson.toString())
            } else {
                executeCallback(callbackId, errorResponse("Failed to get location"))
            }
        }
    }
    
    /**
     * Open file picker to select an image
     * @param callbackId ID for the JavaScript callback
     */
    @JavascriptInterface
    fun pickImage(callbackId: String) {
        activity.pickImage(imageCallback(callbackId, "Failed to pick image"))
    }
    
    /**
     * Take a photo with the camera
     * @param callbackId ID for the JavaScript callback
     */
    @JavascriptInterface
    fun takePhoto(callbackId: String) {
        activity.takePhoto(imageCallback(callbackId, "Failed to take photo"))
    }
    
    /**
     * Answer an image request with the JPEG as Base64, or with an error
     * @param callbackId ID for the JavaScript callback
     * @param errorMessage Error message when there is no image
     */
    private fun imageCallback(callbackId: String, errorMessage: String): (String?) -> Unit = { base64Data ->
        if (base64Data != null) {
            val resultJson = JSONObject().apply {
                put("success", true)
                put("data", base64Data)
                // The type is fixed, not read from the data.
                put("mimeType", "image/jpeg") // Default MIME type
            }
            
            executeCallback(callbackId, resultJson.toString())
        } else {
            executeCallback(callbackId, errorResponse(errorMessage))
        }
    }
    
    /**
     * Copy text to clipboard
     * @param text Text to copy to clipboard
     * @return true if successful, false otherwise
     */
    @JavascriptInterface
    fun copyToClipboard(text: String): Boolean {
        return activity.copyToClipboard(text)
    }
    
    /**
     * Save data through the activity
     * @param key Key to save data under
     * @param value Value to save
     */
    @JavascriptInterface
    fun saveData(key: String, value: String) {
        activity.saveData(key, value)
    }
    
    /**
     * Get data saved through the activity
     * @param key Key to retrieve data from
     * @return Retrieved value, or empty string if not found
     */
    @JavascriptInterface
    fun getData(key: String): String {
        // A missing key and a stored empty string both return "", so callers cannot tell them
        // apart.
        return activity.getData(key) ?: ""
    }
    
    /**
     * Remove data saved through the activity
     * @param key Key to remove
     */
    @JavascriptInterface
    fun removeData(key: String) {
        activity.removeData(key)
    }
    
    /**
     * Show a toast message
     * @param message Message to show
     * @param duration Duration ('short' or 'long')
     */
    @JavascriptInterface
    @JvmOverloads
    fun showToast(message: String, duration: String = "short") {
        // Any value other than "long", in any case, gives a short toast.
        val toastDuration = if (duration.lowercase() == "long") 
            Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            
        activity.runOnUiThread {
            Toast.makeText(activity, message, toastDuration).show()
        }
    }
    
    /**
     * Check if a feature is available on the device
     * @param feature Name of the feature to check
     * @return true if the feature is available, false otherwise
     */
    @JavascriptInterface
    fun hasFeature(feature: String): Boolean {
        val name = feature.lowercase()
        
        // Unknown names return false, the same as a feature the device lacks.
        val packageFeature = when (name) {
            "camera" -> PackageManager.FEATURE_CAMERA
            "frontcamera" -> PackageManager.FEATURE_CAMERA_FRONT
            "gps" -> PackageManager.FEATURE_LOCATION_GPS
            "nfc" -> PackageManager.FEATURE_NFC
            "wifi" -> PackageManager.FEATURE_WIFI
            "telephony" -> PackageManager.FEATURE_TELEPHONY
            "bluetooth" -> PackageManager.FEATURE_BLUETOOTH
            
            else -> return false
        }
        
        return activity.packageManager.hasSystemFeature(packageFeature)
    }
    
    /**
     * Share text content using the system share dialog
     * @param text Text to share
     * @param url Optional URL appended on a new line
     */
    @JavascriptInterface
    @JvmOverloads
    fun shareContent(text: String, url: String = "") {
        activity.runOnUiThread {
            try {
                val shareIntent = android.content.Intent().apply {
                    action = android.content.Intent.ACTION_SEND
                    type = "text/plain"
                    // The URL goes on its own line only when non-empty; an empty URL shares the
                    // text alone.
                    putExtra(android.content.Intent.EXTRA_TEXT, if (url.isNotEmpty()) "$text\n$url" else text)
                }
                
                activity.startActivity(android.content.Intent.createChooser(shareIntent, "Share via"))
            } catch (e: Exception) {
                // A failure is shown to the user only; the page gets no result.
                Toast.makeText(activity, "Failed to share: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Open an external URL in the device's default browser instead of in the WebView
     * @param url URL to open in external browser
     */
    @JavascriptInterface
    fun openExternalBrowser(url: String) {
        activity.runOnUiThread {
            try {
                val browserIntent = android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url)
                )
                // Uri.parse does not validate the URL, so a malformed one or one with no handling
                // app fails here and shows a toast.
                activity.startActivity(browserIntent)
            } catch (e: Exception) {
                Toast.makeText(activity, "Failed to open URL: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Get all contacts
     * @return Always an error response, since contacts access is not enabled
     */
    @JavascriptInterface
    fun getAllContacts(): String {
        // Not implemented in Solrevo (contacts permission not enabled)
        return errorResponse("Contacts permission not enabled in app settings")
    }
    
    /**
     * Get device information
     * @return JSON object with device information
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return try {
            JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("androidVersion", Build.VERSION.RELEASE)
                // sdkVersion is sent as a number, unlike androidVersion, which is the release
                // string.
                put("sdkVersion", Build.VERSION.SDK_INT)
                put("device", Build.DEVICE)
                put("brand", Build.BRAND)
            }.toString()
        } catch (e: Exception) {
            errorResponse("Failed to get device info: ${e.message}")
        }
    }
    
    /**
     * Vibrate the device once at the default amplitude
     * @param durationMs Duration in milliseconds
     */
    @JavascriptInterface
    fun vibrate(durationMs: Int) {
        // If the device has no vibrator service, this does nothing. createOneShot takes a duration
        // above zero and rejects zero or negative values.
        activity.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
    }
    
    /**
     * Get application info
     * @return JSON object with application information
     */
    @JavascriptInterface
    fun getAppInfo(): String {
        return try {
            // Flag 0 requests only the basic package fields, which is all this reads.
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            
            JSONObject().apply {
                // Name and package are fixed strings, not read from packageInfo.
                put("appName", "Solrevo") // Use constant app name
                put("packageName", "com.solrevo.app") // Use constant package name
                put("versionName", packageInfo.versionName)
                // Android P and later return the full long version code; older releases only have
                // the int field.
                put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                })
            }.toString()
        } catch (e: Exception) {
            errorResponse("Failed to get app info: ${e.message}")
        }
    }
    
    /**
     * Log a message from JavaScript to Android logcat
     * @param tag Tag for the log message
     * @param message Message to log
     */
    @JavascriptInterface
    fun log(tag: String, message: String) {
        // On Android, stdout goes to logcat under the System.out tag, with the page's tag kept in
        // the prefix.
        println("WebView[$tag]: $message")
    }
    
    /**
     * Execute a JavaScript callback with the given result
     * @param callbackId ID of the callback to execute
     * @param result Result to pass to the callback
     */
    private fun executeCallback(callbackId: String, result: String) {
        // JSONObject.quote escapes quotes and backslashes, so the callback id always lands in the
        // script as one string literal, e.g. ab"c becomes "ab\"c".
        val key = JSONObject.quote(callbackId)
        // Bridge methods are invoked off the UI thread, and evaluateJavascript must run on the UI
        // thread.
        activity.runOnUiThread {
            // The result is spliced in as a raw expression, not a string, so "true" arrives as a
            // boolean and JSON text as an object; if the registry or the id's entry is missing,
            // nothing runs.
            val js = "window.__appBridgeCallbacks && " +
                "window.__appBridgeCallbacks[$key] && " +
                "window.__appBridgeCallbacks[$key]($result);"
            webView.evaluateJavascript(js, null)
        }
    }
    
    /**
     * Create an error response JSON
     * @param errorMessage Error message
     * @return JSON string with error information
     */
    private fun errorResponse(errorMessage: String): String {
        // Every response has a "success" field, so pages can branch on it before reading "error"
        // or the data fields.
        return JSONObject().apply {
            put("success", false)
            put("error", errorMessage)
        }.toString()
    }
}
