package com.solrevo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrevo.app.ui.components.SplashScreen
import com.solrevo.app.ui.components.WebViewScreen

// The web app, with the splash screen over it at start
@Composable
fun MainScreen() {
    MaterialTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            WebViewScreen()
            // Drawn after WebViewScreen, so the splash covers the page until it fades.
            SplashScreen()
        }
    }
}
