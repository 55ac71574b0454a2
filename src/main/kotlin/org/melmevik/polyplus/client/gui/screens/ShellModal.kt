package org.melmevik.polyplus.client.gui.screens

import androidx.compose.ui.unit.dp

/**
 * The single source of truth for the shell modal's size; [shellModalSize] reads it,
 * so resizing the modal is editing this one block.
 *
 * Sizes are a share of the window, capped in dp.
 */
object ShellModal {
    /** Width as a share of the window (dp). */
    const val WIDTH_SHARE = 0.70f

    /** Height as a share of the window (dp). */
    const val HEIGHT_SHARE = 0.80f

    /**
     * How large our chrome reads, as a multiple of vanilla's.
     */
    const val UI_SCALE = 1.3f

    /** Upper bounds in dp. */
    val MaxWidth = 980.dp
    /**
     * A 1000 dp tall window gives 800 dp, capped to 640; under 800 dp tall, the share applies.
     */
    val MaxHeight = 640.dp

    /** Corner radius in dp. */
    val Radius = 20.dp
}
