/*
 * Covers the screen with a centred logo on white when first composed, then fades it away 1.5
 * seconds later. A remembered flag is cleared once by a launched coroutine. That flag drives
 * AnimatedVisibility, which plays the fade-out and then removes the content.
 */
package com.solrevo.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solrevo.app.R
import kotlinx.coroutines.delay

// Full-screen splash that fades out after a short fixed delay
@Composable
fun SplashScreen() {
    // remember keeps the flag across recompositions, so once the splash is hidden it stays hidden.
    var visible by remember { mutableStateOf(true) }
    // Keyed on Unit, the effect runs once; if the splash leaves composition before 1500 ms, the
    // effect is cancelled and the flag stays true.
    LaunchedEffect(Unit) {
        delay(1500)
        visible = false
    }
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(),
        content = ComposableSingletonsSplashScreenKt.splashContent
    )
}

// The logo centred on a plain background
@Composable
fun SplashContent() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.splash_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
    }
}
