// Stand-in for OneConfig's selectable card (the maker's library, not served): a card that is clicked
// to select it: a ring in the accent colour round it while selected, a lighter fill (or an outline)
// and a slight growth while hovered as its indication says, and its label for screen readers.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.selectableCard(
    selected: Boolean = false,
    onClick: () -> Unit,
    shape: Shape,
    label: String? = null,
    preset: ControlIndication? = null,
    isSelected: Boolean? = null,
    style: CardSelectionStyle = CardSelectionStyle(),
    hoverIndication: ControlIndication? = preset,
    interactionSource: MutableInteractionSource? = null,
    onClickLabel: String? = label,
    selectedStyle: CardSelectionStyle = style,
): Modifier = composed {
    val theme = OneConfigTheme.current
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val on = isSelected ?: selected
    val indication = hoverIndication ?: ControlIndication()
    val lit = hovered && indication.interactive
    this.graphicsLayer { val grow = if (lit) 1f + indication.scale else 1f; scaleX = grow; scaleY = grow }
        .background(if (lit) Color.White.copy(alpha = indication.hoverAlphaShift) else Color.Transparent, shape)
        .then(
            when {
                on -> Modifier.border(selectedStyle.ringWidth, if (selectedStyle.selectionRingTone == SelectionRingTone.Text) theme.text else theme.primary, shape)
                lit && indication.outlineOnHover -> Modifier.border(1.dp, theme.borderColor.copy(alpha = theme.borderColor.alpha * selectedStyle.outlineAlpha), shape)
                else -> Modifier
            },
        )
        .semantics { onClickLabel?.let { contentDescription = it } }
        .hoverable(source)
        .focusRing(shape)
        .selectable(on, interactionSource = source, indication = null, onClick = onClick)
}
