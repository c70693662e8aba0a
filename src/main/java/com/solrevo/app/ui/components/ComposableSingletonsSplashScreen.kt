/*
 * Holds one stored composable lambda that shows SplashContent as animated-visibility content.
 */
package com.solrevo.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSplashScreenKt {
    internal val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        SplashContent()
    }
}
