// Stand-in: org.melmevik.design's selectable card is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import org.melmevik.oneconfig.api.ui.v1.components.selectableCard as oneConfigSelectableCard

fun Modifier.selectableCard(
    isSelected: Boolean,
    onClick: () -> Unit,
    shape: Shape,
    label: String? = null,
    style: CardSelectionStyle = CardSelectionStyle(),
    hoverIndication: ControlIndication? = null,
    interactionSource: MutableInteractionSource? = null,
): Modifier = oneConfigSelectableCard(
    onClick = onClick, shape = shape, label = label, isSelected = isSelected, style = style,
    hoverIndication = hoverIndication, interactionSource = interactionSource,
)
