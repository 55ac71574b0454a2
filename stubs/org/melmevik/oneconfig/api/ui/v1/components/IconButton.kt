// Stand-in for OneConfig's icon button (the maker's library, not served): a square clickable box
// showing the icon as a plain placeholder (the first letter of what it does), lighter while hovered
// or selected, with its tooltip shown above or below while hovered.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun IconButton(
    icon: String,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: ControlSize = ControlSize.Medium,
    tooltip: String? = contentDescription,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.AboveCenter,
    color: Color = Color.Unspecified,
    tint: Color = color,
    selected: Boolean = false,
) {
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val background = if (selected || (hovered && enabled)) theme.control else Color.Transparent
    Box(
        modifier.size(size.height).clip(RoundedCornerShape(6.dp)).background(background)
            .hoverable(interaction).clickable(interaction, null, enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val word = contentDescription ?: icon.substringAfterLast('/').substringBefore('.')
        val ink = tint.takeOrElse { theme.text }
        Text(word.take(1).uppercase(), color = if (enabled) ink else ink.copy(alpha = 0.4f), style = theme.typography.label)
        if (hovered && tooltip != null) {
            val shift = (size.height.value + 4).toInt()
            Popup(
                alignment = if (tooltipPlacement.above) Alignment.TopCenter else Alignment.BottomCenter,
                offset = IntOffset(0, if (tooltipPlacement.above) -shift else shift),
            ) {
                Text(tooltip, Modifier.background(theme.surface, RoundedCornerShape(4.dp)).padding(6.dp, 3.dp), style = theme.typography.small)
            }
        }
    }
}

/** An icon button given its modifier before its handler. */
@Composable
fun IconButton(icon: String, contentDescription: String?, modifier: Modifier, onClick: () -> Unit = {}) =
    IconButton(icon, contentDescription, onClick, modifier)

/** An icon button given its tooltip, description, background and tint in place. */
@Composable
fun IconButton(
    icon: String,
    tooltip: String?,
    contentDescription: String?,
    modifier: Modifier,
    background: Color?,
    tint: Color?,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.BelowStart,
    onClick: () -> Unit = {},
) = IconButton(
    icon, contentDescription ?: tooltip, onClick, modifier.background(background ?: Color.Transparent, RoundedCornerShape(6.dp)),
    tooltip = tooltip, tooltipPlacement = tooltipPlacement, tint = tint ?: Color.Unspecified,
)
