// Stand-in for OneConfig's text button (the maker's library, not served): a clickable box with its
// label (in the button's content colour where its text style has none; after the caller's leading
// slot, or its icon's placeholder initial, when it has one; before a trailing slot and, for a menu
// button, an open/closed arrow), lighter while hovered, faded and inert while disabled, with its
// tooltip on hover. The callers name the label, handler, icon, slots and text style in more than one
// way (label, action, iconPath/leftIcon, leading/leadingContent...).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TextButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    size: ControlSize = ControlSize.Medium,
    style: ControlStyle = ControlStyle.Secondary,
    enabled: Boolean = true,
    icon: String? = null,
    color: Color? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    textStyle: TextStyle? = null,
    label: String? = null,
    action: (() -> Unit)? = null,
    iconPath: String? = null,
    leftIcon: String? = null,
    leading: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    expanded: Boolean? = null,
    tooltip: String? = null,
    contentDescription: String? = null,
    typography: TextStyle? = textStyle,
    interactionSource: MutableInteractionSource? = null,
    fillWidth: Boolean = false,
    uppercase: Boolean = false,
    shadow: Boolean = false,
    shape: Shape = RoundedCornerShape(6.dp),
    rounding: Dp? = null,
    clip: Boolean = true,
    centerContent: Boolean = true,
    iconTintWithLabelColor: Boolean = false,
    controlStyle: ControlStyle? = null,
    controlSize: ControlSize? = null,
    accent: Color? = null,
) {
    val style = controlStyle ?: style
    val size = controlSize ?: size
    val theme = OneConfigTheme.current
    val interaction = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val tone = color ?: accent ?: when (style) {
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
    val outline = rounding?.let { RoundedCornerShape(it) } ?: shape
    val base = Modifier.height(size.height).then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
        .then(if (shadow) Modifier.shadow(4.dp, outline) else Modifier)
        .alpha(if (enabled) 1f else theme.disabledAlpha)
    val word = (label ?: text).let { if (uppercase) it.uppercase() else it }
    TooltipBox(tooltip, modifier) {
        Row(
            (if (clip) base.clip(outline) else base).background(fill, outline)
                .border(1.dp, if (style == ControlStyle.Danger) tone else Color.Transparent, outline)
                .hoverable(interaction).focusRing(outline).clickable(interaction, null, enabled, role = Role.Button, onClick = action ?: onClick)
                .semantics { contentDescription?.let { this.contentDescription = it } }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, if (centerContent) Alignment.CenterHorizontally else Alignment.Start),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val glyph = icon ?: iconPath ?: leftIcon
            val slot = leadingIcon ?: leading ?: leadingContent
            val ink = if (iconTintWithLabelColor) (typography?.color ?: theme.text) else theme.mutedText
            when {
                slot != null -> slot()
                glyph != null -> Text(glyph.substringAfterLast('/').take(1).uppercase(), color = ink, style = theme.typography.label)
            }
            val labelStyle = typography ?: theme.typography.label
            Text(word, color = labelStyle.color.takeOrElse { ButtonDefaults.contentColor(style) }, style = labelStyle, maxLines = 1)
            (trailing ?: trailingContent)?.invoke()
            if (expanded != null) Text(if (expanded) "▴" else "▾", color = theme.mutedText)
        }
    }
}

/** A text button given its modifier, style, size and enabled state in place, and whether it fills its width (004 RealmsBody's card buttons). */
@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier, style: ControlStyle, size: ControlSize, enabled: Boolean, fillWidth: Boolean) =
    TextButton(text, onClick, modifier, size, style, enabled, fillWidth = fillWidth)

/** A text button whose leading icon is named by its path (004 PackToolbar's online action). */
@Composable
fun TextButton(text: String, leading: String?, onClick: () -> Unit, tooltip: String? = null) =
    TextButton(text, onClick, icon = leading, tooltip = tooltip)

/** A text button given its style and size as controlStyle and controlSize (the gem top-up dialog). */
@Composable
fun TextButton(text: String, onClick: () -> Unit, controlStyle: ControlStyle, controlSize: ControlSize) =
    TextButton(text, onClick, size = controlSize, style = controlStyle)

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

/** A text button given its modifier and look before its handler (PauseCustomize's All settings). */
@Composable
fun TextButton(text: String, modifier: Modifier, style: ButtonStyle, onClick: () -> Unit) = TextButton(text, onClick, style, modifier)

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

/** A text button with its icon, modifier, style and enabled state given in place and its click last (the news page's). */
@Composable
fun TextButton(text: String, icon: String?, modifier: Modifier, style: ButtonStyle, enabled: Boolean, onClick: () -> Unit) =
    TextButton(text, onClick, style, modifier, enabled = enabled, icon = icon)

/** A text button whose leading icon is given as an icon path (the offline account page's). */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ControlStyle = ControlStyle.Secondary,
    enabled: Boolean = true,
    leadingIcon: String,
) = TextButton(text, onClick, modifier, style = style, enabled = enabled, icon = leadingIcon)

/** A text button whose icon is drawn by the caller (the main menu's dismiss button). */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ControlStyle = ControlStyle.Secondary,
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
    typography: TextStyle? = null,
    icon: @Composable () -> Unit,
) = TextButton(text, onClick, modifier, size, style, enabled, leadingIcon = icon, typography = typography)

/** A text button given its modifier before its click (the party's mic retry). */
@Composable
fun TextButton(text: String, modifier: Modifier, onClick: () -> Unit) = TextButton(text, onClick, modifier)
