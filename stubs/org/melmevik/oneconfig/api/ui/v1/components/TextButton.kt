// Stand-in for OneConfig's text button (the maker's library, not served): a clickable box with its
// label (after the caller's leading icon, or its icon's placeholder initial, when it has one), lighter while hovered, faded and
// inert while disabled.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ControlSize = ControlSize.Medium,
    style: ControlStyle = ControlStyle.Secondary,
    enabled: Boolean = true,
    icon: String? = null,
    color: Color? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    textStyle: TextStyle? = null,
) {
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val tone = color ?: when (style) {
        ControlStyle.Primary, ControlStyle.Tinted -> theme.primary
        ControlStyle.Danger, ControlStyle.DangerFilled -> theme.danger
        ControlStyle.Success -> Color(0xFF2E9E5B)
        ControlStyle.Warning -> Color(0xFFD99A1E)
        ControlStyle.Secondary, ControlStyle.Ghost -> theme.control
    }
    val fill = when (style) {
        ControlStyle.Ghost -> if (hovered && enabled) tone else Color.Transparent
        ControlStyle.Danger, ControlStyle.Tinted -> tone.copy(alpha = if (hovered && enabled) 0.35f else 0.2f)
        else -> if (hovered && enabled) tone.copy(alpha = 0.8f) else tone
    }
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier.height(size.height).alpha(if (enabled) 1f else theme.disabledAlpha).clip(shape).background(fill)
            .border(1.dp, if (style == ControlStyle.Danger) tone else Color.Transparent, shape)
            .hoverable(interaction).clickable(interaction, null, enabled, onClick = onClick).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            leadingIcon != null -> leadingIcon()
            icon != null -> Text(icon.substringAfterLast('/').take(1).uppercase(), style = theme.typography.label)
        }
        Text(text, style = textStyle ?: theme.typography.label, maxLines = 1)
    }
}

/** A text button in one of the button looks (filled accent, filled control colour, or outlined). */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    style: ButtonStyle,
    modifier: Modifier = Modifier,
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
    icon: String? = null,
) = TextButton(
    text, onClick, modifier, size, if (style == ButtonStyle.Primary) ControlStyle.Primary else ControlStyle.Secondary, enabled, icon,
)

/** A text button given its icon before its handler. */
@Composable
fun TextButton(
    text: String,
    icon: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ControlStyle = ControlStyle.Secondary,
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
) = TextButton(text, onClick, modifier, size, style, enabled, icon)
