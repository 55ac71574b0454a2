// Stand-in: org.melmevik.design's icon button is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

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

/** An icon button [size] square with its icon [iconSize], labelled by [tooltip] (the superflat layer rows'). */
@Composable
fun IconButton(icon: String, tooltip: String?, onClick: () -> Unit, tint: Color, size: Dp, iconSize: Dp, modifier: Modifier = Modifier) =
    org.melmevik.oneconfig.api.ui.v1.components.IconButton(icon, tooltip, onClick, modifier, tint = tint, buttonSize = size, iconSize = iconSize)
