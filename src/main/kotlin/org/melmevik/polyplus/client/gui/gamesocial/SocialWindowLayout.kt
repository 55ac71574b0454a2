package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.ui.unit.Dp

/**
 * The window's size and position for a given canvas size.
 */
class SocialWindowLayout(canvasWidth: Dp, canvasHeight: Dp) {
    /** The full window width in dp. */
    val width: Dp

    /** The full window height in dp. */
    val height: Dp

    /** Whether the canvas cannot fit both panes side by side. */
    val singlePane: Boolean

    /** Whether the canvas is below the short breakpoint. */
    val short: Boolean

    /** The left-pane width in dp. */
    val left: Dp

    /** The horizontal offset in dp from the canvas's left-most side. */
    val x: Dp

    /** The vertical offset in dp from the canvas's top-most side. */
    val y: Dp

    init {
        singlePane = canvasWidth < TwoPaneCanvas
        short = canvasHeight < ShortCanvas
        // At or above WideCanvas the width is fixed. Below that it follows the canvas, with a
        // tighter margin in single pane.
        width = if (canvasWidth >= WideCanvas) FullWidth else if (singlePane) canvasWidth - TightMargin else canvasWidth - WideMargin
        val margin = if (short) TightMargin else WideMargin
        height = minOf(FullHeight, canvasHeight - margin)
        // In single pane the left pane takes the whole width. Otherwise it takes 34%, kept within
        // NarrowLeft..WideLeft.
        left = if (singlePane) width else (width * 0.34f).coerceIn(NarrowLeft, WideLeft)
        // Centres the window, e.g. canvas 800 and width 700 give x = 50.
        x = (canvasWidth - width) / 2
        y = (canvasHeight - height) / 2
    }
}
