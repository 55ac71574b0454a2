// Stand-in for OneConfig's card selection look (the maker's library, not served): the width of the
// ring round a selected card and how far inside the card's edge it sits.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class CardSelectionStyle(val ringWidth: Dp = 2.dp, val ringInset: Float = 0f)
