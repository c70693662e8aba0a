/*
 * Hosts the app's Compose screen and gives it callback-based access to device features:
 * permissions, current location, gallery and camera images, the clipboard and key-value storage.
 * Each feature stores the caller's callback in a field and starts a launcher or location request.
 * The result handler invokes that callback and then clears it, so only one request of each kind is
 * tracked at a time. Both image paths return a base64 JPEG string, or null on any failure. On
 * creation the activity reads an XML resource to decide whether to lock itself behind a biometric
 * or screen-lock prompt, then requests location and storage permissions.
 */
package com.solrevo.app

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.location.FusedLocationProviderClient
import java.io.ByteArrayOutputStream
import java.io.File
import org.xmlpull.v1.XmlPullParser

class MainActivity : FragmentActivity() {
    /**
     * Assigned only in showBiometricPrompt, so reading it before the first prompt throws.
     */
    private lateinit var biometricExecutor: java.util.concurrent.Executor
    private var biometricPrompt: BiometricPrompt? = null
    private var isBiometricEnabled = false
    /**
     * onResume runs on every return to the foreground, so this flag limits the prompt to one
     * scheduling per activity instance.
     */
    private var hasBiometricPromptShown = false

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned in onCreate, so saveData, getData and removeData throw if called before it.
     */
    private lateinit var prefs: android.content.SharedPreferences

    // Permission request callback
    private var permissionCallbacks = mutableMapOf<String, (Boolean) -> Unit>()

    // Current permission being requested
    private var pendingPermissionName: String? = null

    // Photo capture variables
    private var photoCallback: ((String?) -> Unit)? = null
    /**
     * Set by takePhoto and read by the camera result handler, because TakePicture reports only a
     * success flag and the image itself is in this file.
     */
    private var currentPhotoUri: Uri? = null

    // Location callback
    private var locationCallback: ((android.location.Location?) -> Unit)? = null

    // Image picker callback
    private var imagePickerCallback: ((String?) -> Unit)? = null

    // Request launcher with rationale support
    private val requestPermissions =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                    // The map holds one grant result for each requested manifest permission, and
                    // only permissions with a callback registered under that exact name get their
                    // own result here.
                    permissions ->
                permissions.forEach { (permission, isGranted) ->
                    println("$permission = $isGranted")
                    // Call individual callbacks if registered
                    permissionCallbacks[permission]?.invoke(isGranted)
                    // Removing the entry right after invoking it means each registered callback
                    // runs at most once.
                    permissionCallbacks.remove(permission)
                }

                // Handle pending permission: granted if any permission was granted
                pendingPermissionName?.let { permName ->
                    val anyGranted = permissions.values.any { it }
                    // The pending name is a caller-chosen label, not a manifest permission, so it
                    // gets a combined result that is true if any permission in the batch was
                    // granted; for example, fine denied and coarse granted gives true.
                    permissionCallbacks[permName]?.invoke(anyGranted)
                    permissionCallbacks.remove(permName)
                    // Clearing the label lets the next requestPermissionWithRationale call
                    // register a new one without this handler firing it again.
                    pendingPermissionName = null
                }
            }

    // Single permission launcher
    private val requestSinglePermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                pendingPermissionName?.let { permName ->
                    permissionCallbacks[permName]?.invoke(isGranted)
                    // The single-permission launcher only serves the label set by
                    // requestPermissionWithRationale, so the result goes straight to that
                    // callback.
                    permissionCallbacks.remove(permName)
                    pendingPermissionName = null
                }
            }

    // Camera launcher
    private val takePictureLauncher =
            registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
                val uri = currentPhotoUri
                if (success && uri != null) {
                    try {
                        // openInputStream may return null and decodeStream returns null for data
                        // it cannot decode; either way base64 ends up null and the caller gets
                        // null.
                        val bitmap = contentResolver.openInputStream(uri)?.use { inputStream ->
                            BitmapFactory.decodeStream(inputStream)
                        }
                        val base64 = bitmap?.let { bitmapToBase64(it) }
                        photoCallback?.invoke(base64)
                    } catch (e: Exception) {
                        // Any read or decode exception is reported as null, so the caller still
                        // receives exactly one callback.
                        photoCallback?.invoke(null)
                    }
                } else {
                    photoCallback?.invoke(null)
                }
                // Clearing both fields after the callback means a later result without a new
                // takePhoto call delivers nothing.
                photoCallback = null
                currentPhotoUri = null
            }

    // Image picker launcher
    private val pickImageLauncher =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) {
                    try {
                        val bitmap = contentResolver.openInputStream(uri)?.use { inputStream ->
                            BitmapFactory.decodeStream(inputStream)
                        }
                        val base64 = bitmap?.let { bitmapToBase64(it) }
                        imagePickerCallback?.invoke(base64)
                    } catch (e: Exception) {
                        imagePickerCallback?.invoke(null)
                    }
                } else {
                    imagePickerCallback?.invoke(null)
                }
                // Cleared only after one of the three paths has invoked it, so each pickImage call
                // gets a single answer.
                imagePickerCallback = null
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before onResume, which reads isBiometricEnabled to decide whether to
        // schedule the lock prompt.
        checkBiometricStatus()

        // Initialize SharedPreferences for local storage
        prefs = getSharedPreferences("app_bridge_data", android.content.Context.MODE_PRIVATE)

        // Initialize location client
        fusedLocationClient =
                com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(
                        this
                )

        enableEdgeToEdge()

        WindowCompat.getInsetsController(window, window.decorView).apply {
            // The uiMode and mask test is true in day mode, which asks for dark status-bar icons
            // on a light bar; in night mode it is false and the icons stay light.
            isAppearanceLightStatusBars =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK !=
                            Configuration.UI_MODE_NIGHT_YES
        }

        // Request permissions on launch, with rationale if needed
        val permissionsToRequest = mutableListOf<String>()
        // Holds one line per permission group for the dialog, so coarse location adds none; four
        // permissions give two rationale lines.
        val permissionRationales = mutableListOf<String>()

        // Location
        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionRationales.add("Location access for location-based features")
        permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Storage permissions based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 media permissions replace the external-storage pair used on older
            // versions.
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        permissionRationales.add("Storage access for saving and loading files")

        if (permissionsToRequest.isNotEmpty()) {
            // Check if we should show rationale for any permission
            val shouldShowRationale =
                    permissionsToRequest.any { permission ->
                        androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                permission
                        )
                    }

            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // block future prompts. The dialog then lists each rationale on its own line, starting
            // with a bullet, e.g. "• Location access for location-based features". Choosing
            // "Later" requests nothing, and no callbacks are registered here.
            if (shouldShowRationale && permissionRationales.isNotEmpty()) {
                // Show rationale dialog
                AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage(
                                "This app needs the following permissions:\n\n" +
                                        permissionRationales.joinToString("\n• ", prefix = "• ")
                        )
                        .setPositiveButton("Grant") { _, _ ->
                            requestPermissions.launch(permissionsToRequest.toTypedArray())
                        }
                        .setNegativeButton("Later") { dialog, _ -> dialog.dismiss() }
                        .setCancelable(false)
                        .show()
            } else {
                // This branch covers the first launch, when no rationale is due, and permissions
                // the user has blocked; the system decides whether a dialog appears.
                requestPermissions.launch(permissionsToRequest.toTypedArray())
            }
        }

        // Compose content is set after the permission request is started, so the rationale dialog
        // or system request shows over the screen.
        setContent { MainScreen() }
    }

    override fun onResume() {
        super.onResume()
        if (isBiometricEnabled && !hasBiometricPromptShown) {
            hasBiometricPromptShown = true
            // The 500 ms delay runs on the main looper, and the isFinishing and isDestroyed check
            // skips the prompt if the activity has gone in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({ if (!isFinishing && !isDestroyed) checkAndShowBiometric() }, 500)
        }
    }

    private fun checkBiometricStatus() {
        var enabled = false
        try {
            // The resource is looked up by name at runtime, and a result of 0 means it is absent,
            // which leaves the lock disabled.
            val configResId = resources.getIdentifier("app_config", "xml", packageName)
            if (configResId != 0) {
                val parser = resources.getXml(configResId)
                var eventType = parser.eventType
                var found = false
                // The parser walks the whole document. Any start-tag attribute whose value equals
                // "true" case-insensitively, or any text node containing "true", turns the lock
                // on; for example, an attribute value of "TRUE" counts.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            for (i in 0 until parser.attributeCount) {
                                val value = parser.getAttributeValue(i)
                                if (value.equals("true", ignoreCase = true)) {
                                    found = true
                                }
                            }
                        }
                        XmlPullParser.TEXT -> {
                            val text = parser.text
                            if (text.contains("true", ignoreCase = true)) {
                                found = true
                            }
                        }
                    }
                    eventType = parser.next()
                }
                parser.close()
                enabled = found
            }
        } catch (e: Exception) {}
        isBiometricEnabled = enabled
    }

    private fun checkAndShowBiometric() {
        val biometricManager = BiometricManager.from(this)
        val canAuthenticate =
                biometricManager.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )

        // The same combined set of authenticators is checked first, so with no hardware or nothing
        // enrolled the method returns without showing a prompt.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            return
        }

        showBiometricPrompt(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
    }

    private fun showBiometricPrompt(authenticators: Int) {
        // The main executor makes the callbacks below run on the UI thread, where finish() may be
        // called.
        biometricExecutor = ContextCompat.getMainExecutor(this)

        val promptInfo =
                BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Verify Identity")
                        .setSubtitle("Use fingerprint or screen lock")
                        .setDescription("Unlock the app to continue")
                        .setAllowedAuthenticators(authenticators)
                        .build()

        val callback =
                object : BiometricPrompt.AuthenticationCallback() {
                    // An empty success handler just lets the prompt close and the app stay open.
                    override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                    ) {}

                    // The library reports cancellation by the user as an error too, so dismissing
                    // the prompt also closes the activity.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        finish()
                    }

                    // A failed attempt does nothing here because the prompt stays open for another
                    // try.
                    override fun onAuthenticationFailed() {}
                }

        biometricPrompt = BiometricPrompt(this, biometricExecutor, callback)

        try {
            // Exceptions from authenticate are caught and ignored.
            biometricPrompt?.authenticate(promptInfo)
        } catch (e: Exception) {}
    }

    // Request single permission with rationale
    fun requestPermissionWithRationale(
            permission: String,
            permissionName: String,
            rationale: String,
            callback: (Boolean) -> Unit
    ) {
        // Check if already granted
        if (ContextCompat.checkSelfPermission(this, permission) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // If the permission is already held, the callback runs at once and nothing is
            // registered or launched.
            callback(true)
            return
        }

        // Register callback
        permissionCallbacks[permissionName] = callback
        // Both launchers' result handlers read this label to find the callback, so it must be set
        // before either launch.
        pendingPermissionName = permissionName

        // Check if we should show rationale
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission
                )
        ) {
            AlertDialog.Builder(this)
                    .setTitle("Permission Required")
                    .setMessage(rationale)
                    .setPositiveButton("Grant") { _, _ ->
                        requestSinglePermission.launch(permission)
                    }
                    .setNegativeButton("Deny") { _, _ ->
                        callback(false)
                        // Deny reports false itself and clears the registration, because no
                        // launcher runs to do so.
                        permissionCallbacks.remove(permissionName)
                        pendingPermissionName = null
                    }
                    .setCancelable(false)
                    .show()
        } else {
            // First request, or denied permanently
            requestSinglePermission.launch(permission)
        }
    }

    // Get current location
    fun getCurrentLocation(callback: (android.location.Location?) -> Unit) {
        // Only fine location is checked, so a grant of coarse location alone makes the caller
        // receive null.
        val hasPermission =
                ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            callback(null)
            return
        }

        // Kept in a field, so a second call before the first completes replaces the earlier
        // callback, and whichever task finishes first answers the newer caller.
        locationCallback = callback

        // A new token source is created for each call and never cancelled here, so the request
        // runs until the location task succeeds or fails.
        fusedLocationClient
                .getCurrentLocation(
                        com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
                        com.google.android.gms.tasks.CancellationTokenSource().token
                )
                .addOnSuccessListener { location ->
                    locationCallback?.invoke(location)
                    // Clearing after invocation stops a second listener from delivering again.
                    locationCallback = null
                }
                .addOnFailureListener {
                    locationCallback?.invoke(null)
                    locationCallback = null
                }
    }

    // Pick image from gallery
    fun pickImage(callback: (String?) -> Unit) {
        imagePickerCallback = callback
        pickImageLauncher.launch("image/*")
    }

    // Take a photo with the camera into a file that FileProvider shares with the camera app
    fun takePhoto(callback: (String?) -> Unit) {
        // createTempFile makes a unique name with this prefix and suffix in cacheDir, so repeated
        // captures do not overwrite each other.
        val photoFile = File.createTempFile("photo_", ".jpg", cacheDir)
        // getUriForFile throws if no FileProvider with this authority is set up to cover cacheDir;
        // the camera app writes through this content Uri.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
        currentPhotoUri = uri
        photoCallback = callback
        takePictureLauncher.launch(uri)
    }

    // Copy text to clipboard
    fun copyToClipboard(text: String): Boolean {
        return try {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The label "AppBridge" is a user-visible description of the clip, not its content.
            val clip = ClipData.newPlainText("AppBridge", text)
            clipboard.setPrimaryClip(clip)
            true
        } catch (e: Exception) {
            // Any exception while getting the service or setting the clip is reported as false
            // rather than thrown.
            false
        }
    }

    // Save data locally
    fun saveData(key: String, value: String) {
        // apply writes to disk in the background but updates the in-memory copy at once, so an
        // immediate getData sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    // Get saved data
    fun getData(key: String): String? {
        // Returns null when the key was never saved or has been removed.
        return prefs.getString(key, null)
    }

    // Remove saved data
    fun removeData(key: String) {
        // Removing a key that does not exist leaves storage unchanged.
        prefs.edit().remove(key).apply()
    }

    private fun bitmapToBase64(bitmap: android.graphics.Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // The bitmap is re-encoded as JPEG at quality 85 out of 100, whatever format the source
        // image had.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
        // NO_WRAP produces one line with no inserted newlines, so the string can be passed on as a
        // single value.
        return android.util.Base64.encodeToString(
                outputStream.toByteArray(),
                android.util.Base64.NO_WRAP
        )
    }
}
