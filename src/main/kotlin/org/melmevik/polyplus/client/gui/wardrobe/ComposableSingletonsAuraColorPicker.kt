package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the aura colour picker. */
object ComposableSingletonsAuraColorPicker {
    /** Empty composable content. */
    val lambda: @Composable () -> Unit = {}
}
