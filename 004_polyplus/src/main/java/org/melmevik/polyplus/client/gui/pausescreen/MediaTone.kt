package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.graphics.Color

/**
 * A media colour tone: an accent colour, an average colour and a presence weight.
 */
class MediaTone(
    /**
     * The accent colour.
     */
    val accent: Color,

    /**
     * The average colour.
     */
    val average: Color,

    /**
     * The presence weight.
     */
    val presence: Float,
)
