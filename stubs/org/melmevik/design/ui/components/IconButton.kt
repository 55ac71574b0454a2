// Stand-in: org.melmevik.design's icon button is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun IconButton(
    icon: String,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.AboveCenter,
    color: Color = Color.Unspecified,
    tint: Color = color,
    enabled: Boolean = true,
    size: ControlSize = ControlSize.Medium,
    style: IconButtonStyle = IconButtonStyle.Plain,
    tooltip: String? = contentDescription,
    description: String? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.IconButton(
    icon, contentDescription ?: description, onClick, modifier, enabled, size,
    tooltipPlacement = tooltipPlacement, color = color, tint = tint, style = style, tooltip = tooltip ?: description,
)
