/*
 * Draws a translucent tint over a composable while it is hovered, focused or pressed.
 * ShapedHighlight is the factory Compose asks for a node per interaction source. Each
 * HighlightNode it creates listens to that source, counts active hovers, presses and focuses, and
 * redraws after every event. Drawing puts the content first, then fills the shape's outline over
 * it at an alpha chosen from those counts.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * An indication drawn by a [HighlightNode] in the given shape and tint.
 */
internal class ShapedHighlight(
    private val shape: Shape?,
    private val tint: Color
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        HighlightNode(interactionSource, shape, tint)

    /**
     * Compose compares factories to decide whether to recreate the node, so highlights with equal
     * shape and tint count as the same.
     */
    override fun equals(other: Any?) =
        other is ShapedHighlight && other.shape == shape && other.tint == tint

    /**
     * Uses the same fields as equals, and a null shape hashes to 0.
     */
    override fun hashCode() = 31 * shape.hashCode() + tint.hashCode()
}

/**
 * Tints [shape] (the whole bounds when null) over its content: lightly while hovered or focused,
 * more while pressed.
 */
internal class HighlightNode(
    private val interactionSource: InteractionSource,
    private val shape: Shape?,
    private val tint: Color,
) : Modifier.Node(), DrawModifierNode {
    /**
     * These are counts rather than flags because several interactions of one kind can be active at
     * once; each start is undone by its matching end event.
     */
    private var hovers = 0
    private var presses = 0
    private var focuses = 0

    override fun onAttach() {
        // The collection runs in the node's coroutine scope, which is cancelled on detach, so it
        // stops with the node.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is HoverInteraction.Enter -> hovers++
                    is HoverInteraction.Exit -> hovers--
                    is PressInteraction.Press -> presses++
                    is PressInteraction.Release, is PressInteraction.Cancel -> presses--
                    is FocusInteraction.Focus -> focuses++
                    is FocusInteraction.Unfocus -> focuses--
                }
                // Every interaction, even one of a kind not counted above, requests a redraw so
                // that draw reads the new counts.
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val alpha = when {
            // A press outranks hover and focus: hovered and pressed gives 0.16, hovered alone
            // gives 0.08, and with nothing active the content is drawn untinted.
            presses > 0 -> 0.16f
            hovers > 0 || focuses > 0 -> 0.08f
            else -> return
        }
        // The outline is rebuilt each draw for the current size and layout direction, and the
        // tint's own alpha is replaced, not multiplied.
        drawOutline((shape ?: RectangleShape).createOutline(size, layoutDirection, this), tint.copy(alpha = alpha))
    }
}
