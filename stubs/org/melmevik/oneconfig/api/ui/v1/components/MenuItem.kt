// Stand-in for OneConfig's menu row (the maker's library, not served): a clickable row with an
// icon (a placeholder initial, the caller's logo or sprite), its text, a check mark when selected,
// and a note or tooltip in muted text; danger rows are red, disabled ones faded and inert.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun MenuItem(
    text: String,
    icon: String? = null,
    info: String? = null,
    size: MenuItemSize = MenuItemSize.Regular,
    danger: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    logo: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val ink = if (danger) theme.danger else theme.text
    Row(
        modifier.fillMaxWidth().height(size.height).alpha(if (enabled) 1f else theme.disabledAlpha)
            .clip(RoundedCornerShape(4.dp)).background(if (hovered && enabled) theme.control else Color.Transparent)
            .hoverable(interaction).focusRing(RoundedCornerShape(4.dp)).clickable(interaction, null, enabled, onClick = onClick).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            logo != null -> Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) { logo() }
            icon != null -> Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                Text(icon.substringAfterLast('/').take(1).uppercase(), color = ink, style = theme.typography.caption)
            }
        }
        // The text is measured first, so a note gets only the room it leaves.
        Text(text, color = ink, style = theme.typography.body, maxLines = 1)
        Box(Modifier.weight(1f))
        val note = info ?: tooltip
        if (note != null) Text(note, color = theme.mutedText, style = theme.typography.caption, maxLines = 1)
        if (selected) Text("✓", color = theme.primary, style = theme.typography.label)
    }
}

/** A menu row given its label and handler first. */
@Composable
fun MenuItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    glyph: String? = null,
    size: MenuItemSize = MenuItemSize.Regular,
    enabled: Boolean = true,
    selected: Boolean = false,
    danger: Boolean = false,
    tooltip: String? = null,
    info: String? = null,
) = MenuItem(label, icon ?: glyph, info, size, danger, selected, enabled, tooltip, modifier, onClick = onClick)

/** A menu row whose icon the caller draws (a sprite), or its glyph's initial when it has none. */
@Composable
fun MenuItem(
    label: String,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)?,
    glyph: String? = null,
    size: MenuItemSize = MenuItemSize.Regular,
    enabled: Boolean = true,
    tooltip: String? = null,
) = MenuItem(label, glyph, null, size, enabled = enabled, tooltip = tooltip, logo = icon, onClick = onClick)
