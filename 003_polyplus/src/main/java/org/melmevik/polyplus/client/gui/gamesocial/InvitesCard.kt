/*
 * Shows a bell for pending inbox items and a popover listing them. InvitesBell draws nothing for
 * an empty list; otherwise it shows an icon button with a CountPill badge, and the button toggles
 * a local open flag. While that flag is set, a focusable Popup anchored off the bell lists every
 * item through InviteRow and scrolls once it passes five compact rows. Each row wires the item's
 * own accept, dismiss and context-menu actions, so the open flag is the only state the popover
 * keeps.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.menuItems

private val InviteRowHeight: Dp = 52.dp

private val RoomyRowHeight: Dp = 60.dp

/**
 * 52dp times 5 gives 260dp, so five compact rows fit before the list scrolls; roomy 60dp rows
 * would fit only about four.
 */
private val MaxListHeight: Dp = InviteRowHeight * 5

private val PopoverWidth: Dp = 320.dp

/**
 * BellReach and BellDrop become the popup's horizontal and vertical pixel offsets in InvitesBell.
 */
private val BellReach: Dp = 42.dp

private val BellDrop: Dp = 44.dp

/**
 * Minimum width and fixed height of the badge, so a one-digit count sits in a 16dp box and longer
 * counts widen it.
 */
private val PillSize: Dp = 16.dp

/**
 * The count pill stacked over the top-right of the bell icon.
 */
@Composable
fun CountPill(count: Int, modifier: Modifier = Modifier) {
    // widthIn with only a minimum lets counts such as 12 or 100 stretch the pill sideways, while
    // the 2dp padding keeps digits off the rounded edges.
    Box(
        modifier = modifier
            .widthIn(min = PillSize)
            .height(PillSize)
            .clip(OneConfigTheme.current.checkBoxShape)
            .background(OneConfigTheme.accent)
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        SocialText(
            count.toString(),
            fontSize = 10.sp,
            color = OneConfigTheme.current.accentTextColor,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * The bell IconButton with the invites popover anchored under it. Each row handles its own accept
 * and dismiss, so the popover stays a thin list surface over the pending invites. Nothing renders
 * when the inbox is empty.
 */
@Composable
fun InvitesBell(items: List<InboxItem>) {
    // This return comes before remember, so an empty list drops the open flag from composition and
    // a later non-empty list starts closed.
    if (items.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    
    // Shift the popover so it lands below the bell
    val density = LocalDensity.current
    // Dp must be converted to whole pixels for IntOffset; at density 2 this gives (84, 88).
    val bellAnchorOffset = with(density) { IntOffset(BellReach.roundToPx(), BellDrop.roundToPx()) }
    
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            themedIcon("assets/polyplus/mainmenu/bell-01.svg"),
            "Invites",
            null,
            Modifier,
            null,
            OneConfigTheme.accent,
            TooltipPlacement.BelowStart,
        ) { open = !open }
        // TopEnd alignment inside the TopStart box stacks the badge over the bell's upper-right
        // corner.
        CountPill(items.size, Modifier.align(Alignment.TopEnd))
        if (open) {
            // EscapeCloses is only composed while open and is handed a callback that clears the
            // flag. Outside clicks reach onDismissRequest below.
            EscapeCloses { open = false }
            // The popup is aligned to the top end of the parent box and then shifted by
            // bellAnchorOffset.
            Popup(
                alignment = Alignment.TopEnd,
                offset = bellAnchorOffset,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                val scroll = rememberScrollState()
                // The height cap comes before verticalScroll, so scrolling happens inside the
                // 260dp limit instead of the column growing to fit every row.
                Column(
                    Modifier.width(PopoverWidth)
                        .popup()
                        .heightIn(max = MaxListHeight)
                        .verticalScroll(scroll)
                ) {
                    // divided is false only for the first row, so rules appear between rows and
                    // never above the top one.
                    items.forEachIndexed { index, item ->
                        InviteRow(item, divided = index > 0, roomy = false)
                    }
                }
            }
        }
    }
}

/**
 * One inbox entry: head, title and brief, then the optional accept button and a dismiss button.
 * The row also carries a context menu with the item's actions; [roomy] uses a taller row and wider
 * spacing.
 */
@Composable
fun InviteRow(item: InboxItem, divided: Boolean, roomy: Boolean = false) {
    // The rule is emitted before the Row as a sibling in the caller's column, not inside the row.
    if (divided) PaneRule()
    // contextMenu is applied before padding, so right-clicking anywhere in the full row height,
    // padding included, opens the item's menu.
    val rowModifier = Modifier.fillMaxWidth()
        .height(if (roomy) RoomyRowHeight else InviteRowHeight)
        .contextMenu(item::menuItems)
        .padding(start = if (roomy) 16.dp else 12.dp, end = if (roomy) 12.dp else 6.dp)

    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(if (roomy) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(item.person, if (roomy) 38.dp else 32.dp)
        // weight(1f) takes all leftover width, pushing the accept and dismiss buttons to the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label(item.title, fontSize = 14.sp, weight = FontWeight.Medium)
            Label(item.brief, fontSize = 12.sp, color = mutedText)
        }
        // An accept button appears only when the item has a verb; without one the row offers
        // dismissal alone.
        item.verb?.let { TextButton(it, Modifier.height(34.dp), ButtonStyle.Primary, item.accept) }
        IconButton(themedIcon("close"), item.dismissLabel, Modifier, item.dismiss)

    }
}
