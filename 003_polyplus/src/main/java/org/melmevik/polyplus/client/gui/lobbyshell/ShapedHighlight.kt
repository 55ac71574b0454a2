package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode

/**
 * An indication drawn by a [HighlightNode] in the given shape and tint.
 */
internal class ShapedHighlight(
    private val shape: Shape,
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

    override fun hashCode() = 31 * shape.hashCode() + tint.hashCode()
}
