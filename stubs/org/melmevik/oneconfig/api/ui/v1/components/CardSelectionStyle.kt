// Stand-in for OneConfig's card selection look (the maker's library, not served): the width of the
// ring round a selected card (the callers name it in more than one way), how far inside the card's
// edge it sits, the hover outline's opacity and the ring's colour.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class CardSelectionStyle(
    borderWidth: Dp = 2.dp,
    val ringInset: Float = 0f,
    strokeWidth: Dp = borderWidth,
    val ringWidth: Dp = strokeWidth,
    val outlineAlpha: Float = 1f,
    val selectionRingTone: SelectionRingTone = SelectionRingTone.Accent,
)
