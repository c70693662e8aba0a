/*
 * Keeps one stored composable lambda with an AnimatedVisibilityScope receiver, for use as the
 * content of an animated visibility block.
 */
package com.solrevo.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dimmed full-screen overlay with a centered loading spinner
object ComposableSingletonsWebViewKt {
    /**
     * As a field of a singleton object, this lambda is created once and every use shares the same
     * instance.
     */
    internal val loadingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
           Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Spinner is 56 dp across, in opaque black over the translucent black
                    // backdrop.
                    CircularProgressIndicator(
                        modifier = Modifier.size(56.dp),
                        color = Color.Black
                    )
                }
        }
}
