package org.melmevik.polyplus.client.gui

import androidx.compose.ui.unit.Dp

/**
 * Sizing of the main-menu preview entity.
 */
class MenuPreviewSpec(
    val height: Dp,
    val modelScale: Float,
    val fadeStart: Float,
)
