package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.graphics.Color

/** A track's colour tone: accent and average colours plus a presence weight. */
class MediaTone(
    val accent: Color,
    val average: Color,
    val presence: Float,
)
