package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.Dp

/** Chip slots used by the bar and the card. */
internal class ChipSlots(
    val barFps: Dp,
    val barFrame: Dp,
    val barStatus: Dp,
    val cardFps: Dp,
    val cardFrame: Dp,
)
