package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.Dp

/**
 * Sizing of a column of panel buttons: how many there are and the size of
 * each one.
 */
internal class PanelSlots private constructor(
    val count: Int,
    val width: Dp,
    val height: Dp,
)
