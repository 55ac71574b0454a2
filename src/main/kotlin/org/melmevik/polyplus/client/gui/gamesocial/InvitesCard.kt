/*
 * Shows a header bell for a list of inbox items and a popover listing them. When any items exist,
 * it draws a button with the item count as a badge, and clicking it toggles a focusable popup
 * anchored to the bell's top-end corner. The open flag is remembered state inside the bell,
 * cleared by Escape, by dismissal of the popup, or by a second click. The popup scrolls a column
 * of rows. Each row shows the person's head, a one-line title and brief, an optional accept button
 * and a dismiss button, and right-click opens the item's menu.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.menuItems

// Invites: a bell with a count badge, opening a popover of rows with their actions.
private val InviteRowHeight = 52.dp

// Height for rows drawn with `roomy = true`.
private val RoomyRowHeight = 60.dp

/**
 * Five compact rows give 5 × 52 = 260dp, so a sixth row starts scrolling; the bell always draws
 * compact rows.
 */
private val MaxListHeight = InviteRowHeight * 5
private val PopoverWidth = 320.dp

// Offset of the popover from the bell's top-end corner.
private val BellReach = 42.dp

/**
 * Vertical part of the popover offset, paired with BellReach as the horizontal part.
 */
private val BellDrop = 44.dp

/**
 * The header bell. Hidden when the inbox is empty; otherwise a button with the count as
 * an accent badge, opening a popover of [InviteRow]s.
 */
@Composable
fun InvitesBell(items: List<InboxItem>) {
    // Returning before remember drops the open state while the list is empty, so when items come
    // back the popover starts closed.
    if (items.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    // The popover is aligned to the bell's top-end corner and shifted by this offset.
    val density = LocalDensity.current
    // IntOffset takes whole pixels, so both distances are rounded for the current density; at
    // density 2 this gives (84, 88).
    val popoverOffset =
        IntOffset((density.run { BellReach.roundToPx() }), (density.run { BellDrop.roundToPx() }))

    Box {
        IconButton(
            icon = "assets/polyplus/mainmenu/bell-01.svg",
            shortcutId = "Invites",
            onClick = { open = !open },
            modifier = Modifier.size(34.dp),
            tooltipPlacement = TooltipPlacement.BelowStart,
            colorOverride = OneConfigTheme.accent,
        )
        // The badge is aligned inside the Box, so it overlaps the bell's top-end corner; the count
        // here is at least 1 because empty lists return early.
        Badge(
            text = items.size.toString(),
            modifier = Modifier.align(Alignment.TopEnd),
            tone = BadgeTone.Accent,
        )
        if (open) {
            // Emitted only while open, so Escape closes the popover only while it is showing.
            EscapeCloses { open = false }
            // Dismissal clears the same flag the bell toggles, so the next bell click opens it
            // again rather than closing it.
            Popup(
                alignment = Alignment.TopEnd,
                offset = popoverOffset,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The popover tops out at five rows and scrolls past that.
                val scroll = rememberScrollState()
                // heightIn sets only a maximum, so shorter lists shrink to their content instead
                // of filling 260dp.
                ScrollContainer(
                    scrollState = scroll,
                    modifier = Modifier
                        .width(PopoverWidth)
                        .popup()
                        .heightIn(max = MaxListHeight),
                    horizontal = false,
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        // A divider goes above every row but the first, so three items get two
                        // dividers.
                        items.forEachIndexed { index, item ->
                            InviteRow(item, divided = index > 0)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One invite row with its accept and dismiss actions. Right-click opens the item's menu.
 */
@Composable
fun InviteRow(item: InboxItem, divided: Boolean, roomy: Boolean = false) {
    // The divider sits outside the Row, so it adds to the row's fixed height instead of taking
    // space inside it.
    if (divided) Divider()
    // contextMenu comes before padding in the chain, so right-click works across the whole row,
    // padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (roomy) RoomyRowHeight else InviteRowHeight)
            .contextMenu(menuItems = { item.menuItems() })
            .padding(start = if (roomy) 16.dp else 12.dp, end = if (roomy) 12.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(if (roomy) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The roomy variant uses a larger head, height, padding and spacing; the bell only draws
        // the compact variant.
        PersonHead(item.person, size = if (roomy) 38.dp else 32.dp)
        // weight(1f) gives the text the width left after the head and buttons, so long titles
        // ellipsize instead of pushing the buttons out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.title,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
            )
            Text(
                text = item.brief,
                style = OneConfigTheme.current.typography.small,
                color = OneConfigTheme.current.mutedText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
            )
        }
        // The accept button appears only when verb is non-null; otherwise the row offers only
        // dismiss.
        item.verb?.let { label ->
            TextButton(
                text = label,
                modifier = Modifier.height(34.dp),
                style = ControlStyle.Primary,
                onClick = item.accept,
            )
        }
        // The dismiss button is drawn on every row, whether or not an accept button is shown.
        IconButton(
            icon = "close",
            shortcutId = item.dismissLabel,
            onClick = item.dismiss,
            modifier = Modifier.size(34.dp),
            tooltipPlacement = TooltipPlacement.BelowStart,
            colorOverride = OneConfigTheme.current.textColor,
        )
    }
}
