// Stand-in for OneConfig's icon button (the maker's library, not served): a square clickable box
// showing the icon as a plain placeholder (the first letter of what it does), lighter while hovered
// or selected (framed in its style), with its tooltip (and shortcut) shown above or below while
// hovered, or the caller's own icon content in its tint. The callers name the icon, description,
// size and tint in more than one way.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun IconButton(
    icon: String = "",
    contentDescription: String? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: ControlSize = ControlSize.Medium,
    tooltip: String? = contentDescription,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.AboveCenter,
    color: Color = Color.Unspecified,
    tint: Color = color,
    selected: Boolean = false,
    style: IconButtonStyle = IconButtonStyle.Plain,
    name: String? = null,
    asset: String? = null,
    svgAsset: String? = null,
    description: String? = null,
    contentDesc: String? = null,
    placement: TooltipPlacement? = null,
    colorOverride: Color? = null,
    iconColor: Color? = null,
    active: Boolean = false,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = RoundedCornerShape(6.dp),
    buttonSize: Dp? = null,
    svgSize: Dp? = null,
    showTooltip: Boolean = true,
    shortcutId: String? = null,
    reportHover: Boolean = true,
    blur: Boolean = false,
    iconName: String? = null,
    corners: Dp? = null,
    iconSize: Dp? = null,
    filled: Boolean = false,
    danger: Boolean = false,
    containerSize: Dp? = null,
    overlay: String? = null,
    iconResource: String? = null,
    content: (@Composable (tint: Color) -> Unit)? = null,
) {
    val theme = OneConfigTheme.current
    val interaction = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val label = contentDescription ?: description ?: contentDesc
    val tip = (tooltip ?: overlay ?: label)?.let { tip -> shortcutId?.let { "$tip ($it)" } ?: tip }
    val above = (placement ?: tooltipPlacement).above
    val background = when {
        selected || active || (hovered && enabled) -> theme.control
        filled || style == IconButtonStyle.Framed -> theme.control.copy(alpha = 0.5f)
        else -> Color.Transparent
    }
    val side = containerSize ?: buttonSize ?: size.height
    val outline = corners?.let { RoundedCornerShape(it) } ?: shape
    Box(
        modifier.size(side).clip(outline).background(background)
            .then(if (style != IconButtonStyle.Plain) Modifier.border(1.dp, theme.borderColor.copy(alpha = if (style == IconButtonStyle.Hairline) 0.5f else 1f), outline) else Modifier)
            .hoverable(interaction).focusRing(outline).clickable(interaction, null, enabled, role = Role.Button, onClick = onClick)
            .semantics { label?.let { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        val path = svgAsset ?: asset ?: name ?: iconName ?: iconResource ?: icon
        val word = label ?: path.substringAfterLast('/').substringBefore('.')
        val ink = (iconColor ?: colorOverride ?: tint).takeOrElse { if (danger) theme.danger else theme.text }
        val shown = if (enabled) ink else ink.copy(alpha = 0.4f)
        if (content != null) content(shown)
        else Text(word.take(1).uppercase(), color = shown, style = if (iconSize != null) theme.typography.label.copy(fontSize = (iconSize.value * 0.7f).sp) else theme.typography.label)
        if (hovered && showTooltip && tip != null) {
            val shift = (side.value + 4).toInt()
            Popup(
                alignment = if (above) Alignment.TopCenter else Alignment.BottomCenter,
                offset = IntOffset(0, if (above) -shift else shift),
            ) {
                Text(tip, Modifier.background(theme.surface, RoundedCornerShape(4.dp)).padding(6.dp, 3.dp), style = theme.typography.small)
            }
        }
    }
}

/** An icon button given its tooltip's placement as tooltip (the social overview's message button). */
@Composable
fun IconButton(icon: String, contentDescription: String?, onClick: () -> Unit, modifier: Modifier, tooltip: TooltipPlacement, tint: Color) =
    IconButton(icon, contentDescription, onClick, modifier, tooltipPlacement = tooltip, tint = tint)

/** An icon button given its label and handler first, its size as a Dp and its icon drawn by [content] (the pause media controls'). */
@Composable
fun IconButton(
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tooltip: String? = contentDescription,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.AboveCenter,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = RoundedCornerShape(6.dp),
    size: Dp,
    reportHover: Boolean = true,
    content: @Composable (tint: Color) -> Unit,
) = IconButton(
    "", contentDescription, onClick, enabled = enabled, tooltip = tooltip, tooltipPlacement = tooltipPlacement,
    interactionSource = interactionSource, shape = shape, buttonSize = size, reportHover = reportHover, content = content,
)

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

/** A button drawn by its own [content] (the lobby kit's back chevron), labelled by [tooltip]. */
@Composable
fun IconButton(
    tooltip: String?,
    icon: String?,
    modifier: Modifier,
    tint: Color?,
    tooltipPlacement: TooltipPlacement,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) = IconButton(icon ?: "", tooltip, onClick, modifier, tooltipPlacement = tooltipPlacement, tint = tint ?: Color.Unspecified, content = { content() })
