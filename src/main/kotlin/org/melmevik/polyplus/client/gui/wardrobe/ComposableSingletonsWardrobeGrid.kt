package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the wardrobe grid. */
object ComposableSingletonsWardrobeGrid {
    /** Empty composable content. */
    val lambda1: @Composable () -> Unit = {}

    /** Empty composable content. */
    val lambda2: @Composable () -> Unit = {}
}
