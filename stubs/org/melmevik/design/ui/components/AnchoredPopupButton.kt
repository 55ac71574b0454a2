// Stand-in: org.melmevik.design's anchored popup button is OneConfig's under another name (the
// button's accessible name given as contentDescription).
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AnchoredPopupButton(
    contentDescription: String,
    trigger: @Composable (open: Boolean, toggle: () -> Unit, triggerModifier: Modifier) -> Unit,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowEnd,
    gap: Dp = 4.dp,
    content: @Composable (close: () -> Unit) -> Unit,
) = org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton(contentDescription, trigger, modifier, placement, gap, content)
