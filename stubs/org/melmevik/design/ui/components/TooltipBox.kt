// Stand-in: org.melmevik.design's tooltip box is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun TooltipBox(text: String? = null, modifier: Modifier = Modifier, placement: TooltipPlacement = TooltipPlacement.AboveCenter, tooltip: String? = text, tooltipWidth: Dp = Dp.Unspecified, content: @Composable () -> Unit) =
    org.melmevik.oneconfig.api.ui.v1.components.TooltipBox(tooltip, modifier, placement, tooltipWidth, content = content)
