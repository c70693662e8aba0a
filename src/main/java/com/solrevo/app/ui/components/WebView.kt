/*
 * Puts a WebView under an overlay that page loads switch on and off. The WebView is built once in
 * the AndroidView factory, with JavaScript and DOM storage on and the PermissionBridge attached,
 * and then loads the URL. Its client sets a remembered loading flag to true on each page start and
 * to false on each finish. AnimatedVisibility shows the overlay while that flag is true.
 */
package com.solrevo.app.ui.components

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.solrevo.app.MainActivity
import com.solrevo.app.PermissionBridge
import com.solrevo.app.R

// The web app at app_url, with the native bridge as "AppBridge" and a loading overlay
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen() {
    // Throws ClassCastException unless the composition's context is MainActivity itself, which
    // PermissionBridge is built from.
    val activity = LocalContext.current as MainActivity
    val url = stringResource(R.string.app_url)
    var loading by remember { mutableStateOf(true) }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Added before loadUrl so the first page already has the object.
                    addJavascriptInterface(PermissionBridge(activity, this), "AppBridge")
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            loading = true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            loading = false
                        }
                    }
                    loadUrl(url)
                }
            }
        )
        // Placed later in the Box, so it draws above the WebView.
        AnimatedVisibility(visible = loading, content = ComposableSingletonsWebViewKt.loadingOverlay)
    }
}
