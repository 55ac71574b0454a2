package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextMuted
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.compat.LinkedModMenus

@Composable
internal fun rememberPauseState(): PauseState {
    val frame = rememberFrame()
    val state = PauseWorld.state()
    // Returns the state captured when a key last changed, so within one frame bucket (frame value
    // divided by 100,000,000) changes to fields other than label and detail are not picked up. For
    // example, frame values 0 to 99,999,999 share one bucket.
    return remember(frame.value / 100_000_000L, state.label, state.detail) { state }
}

@Composable
internal fun rememberPlace(): PausePlace {
    val frame = rememberFrame()
    // Place is looked up again only when the frame value crosses a multiple of 1,000,000,000,
    // which is ten times coarser than the pause state.
    return remember(frame.value / 1_000_000_000L) { PauseWorld.place() }
}

@Composable
internal fun PauseGlyph(icon: String, tint: Color = socialTextPrimary, size: Dp = 18.dp) {
    ThemedIcon(icon, tint, size)
}

@Composable
internal fun MenuRow(
    icon: String,
    label: String,
    detail: String? = null,
    height: Dp = 44.dp,
    size: TextUnit = 16.sp,
    danger: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    logo: ImageBitmap? = null,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    val hovered = hover.hovered
    // Null for non-danger rows, which disables both the danger colour and the hover border below.
    val dangerInk = if (danger) socialDangerText else null
    val ink = dangerInk ?: socialTextPrimary
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    TooltipBox(text = tooltip, maxWidth = 320.dp, placement = TooltipPlacement.AboveCenter, delayMillis = 0L) {
        val labelColor = when {
            !enabled -> ink.copy(alpha = disabledAlpha)
            else -> ink
        }
        val detailColor = when {
            // Disabled detail text is fainter than the disabled label; if disabledAlpha is 0.5,
            // the detail alpha is 0.35.
            !enabled -> socialTextMuted.copy(alpha = disabledAlpha * 0.7f)
            else -> ink
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(start = 14.dp, end = 14.dp)
                    .then(
                        if (dangerInk != null && hovered) {
                            Modifier.border(1.dp, dangerInk, RoundedCornerShape(10.dp))
                        } else {
                            Modifier
                        }
                    )
                    .hoverable(interaction)
                    .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With a logo, the label is always black on white and ignores enabled and danger
            // colouring, and no glyph is drawn.
            if (logo != null) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(topStart = 10.dp, bottomStart = 10.dp))
                            .background(Color.White)
                            .padding(vertical = 8.dp, horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Image(bitmap = logo, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(label, color = Color.Black, fontSize = size)
                }

                if (detail != null) {
                    // Weight takes the leftover width so the detail sits at the row's end.
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        Text(
                            text = detail,
                            color = detailColor,
                            fontSize = (size.value - 2f).sp,
                        )
                    }
                }
            } else {
                // The label takes the free width, pushing the detail and glyph to the right edge.
                Text(label, color = labelColor, fontSize = size, modifier = Modifier.weight(1f))
                if (detail != null) {
                    Text(
                        text = detail,
                        color = detailColor,
                        fontSize = (size.value - 2f).sp,
                    )
                }
                PauseGlyph(icon, labelColor, 18.dp)
            }
        }
    }
}

/** Menu item for a pause entry; runs [onDone] before the entry's own action. */
@Composable
private fun MoreEntry(entry: PauseEntry, onDone: () -> Unit) {
    MenuItem(
        label = entry.label,
        onClick = remember(onDone, entry) {
            {
                onDone()
                entry.press()
            }
        },
        glyph = entry.glyph,
        size = MenuItemSize.Regular,
        enabled = entry.enabled,
        tooltip = entry.tooltip,
        icon = entry.sprite?.let { sprite -> { PauseEntrySprite(sprite) } },
    )
}

/**
 * Accounts and FriendsWorlds are left out of this list.
 */
private fun pauseLinkedEntries(): List<LinkedModMenus.Entry> =
    LinkedModMenus.entries.filter { it != LinkedModMenus.Entry.Accounts && it != LinkedModMenus.Entry.FriendsWorlds }
