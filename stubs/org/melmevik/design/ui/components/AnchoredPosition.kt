// Stand-in: org.melmevik.design's anchored popup position is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

@Composable
fun rememberAnchoredPosition(placement: Placement, gap: Dp = 4.dp, offset: Dp = 0.dp): PopupPositionProvider =
    org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition(placement, gap, offset)
