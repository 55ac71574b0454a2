package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dimension constants used for the left pane's insets and chip sizes.
private val Inset: Dp = 8.dp

private val ChipHeight: Dp = 34.dp

/**
 * Ten dp smaller than ChipHeight, so the face fits inside a chip.
 */
private val ChipFace: Dp = 24.dp
