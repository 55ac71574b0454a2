package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.ppShape

/**
 * The Wardrobe overlay header. Row one holds the section tabs (and the cart button); row two holds
 * the anchor chips, the sort button and the purchase-history and refresh buttons. Every action is a
 * callback.
 */
@Composable
fun WardrobeHeader(
    sections: List<WardrobeSection>,
    selected: WardrobeSection,
    anchors: List<Pair<String, Int>>,
    activeAnchor: Int?,
    sort: WardrobeSort,
    cartSize: Int,
    showingHistory: Boolean,
    storeEnabled: Boolean,
    onSelectSection: (WardrobeSection) -> Unit,
    onAnchor: (Int) -> Unit,
    onCycleSort: () -> Unit,
    onToggleHistory: () -> Unit,
    onRefresh: () -> Unit,
    onCart: () -> Unit,
) {
    val theme = OneConfigTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Row 1: the section tabs scroll on their own while the cart button stays pinned at the right edge.
        Row(Modifier.fillMaxWidth().height(33.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this row only the width left after the cart button, so the tabs
            // scroll instead of pushing the cart out of view.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A tab is highlighted only while history is closed, so opening history leaves no
                // tab marked as selected even though `selected` is unchanged.
                sections.forEach { s -> SectionChip(s, s == selected && !showingHistory) { onSelectSection(s) } }
            }
            // When the store is off the cart is absent and the tabs get the full width.
            if (storeEnabled) SmallButton("Cart ($cartSize)", "assets/polyplus/ico/shopping-cart/0.svg", true, onCart)
        }
        // Row 2: scrollable anchor chips for jumping within the section, hidden when there are fewer
        // than two anchors. While history is shown, a title replaces them and the sort button is hidden.
        Row(Modifier.fillMaxWidth().height(33.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (showingHistory) {
                // The title takes the same weight(1f) as the anchor row, so the buttons stay at
                // the right edge in both modes.
                SocialText("Purchase history", 14.sp, Modifier.weight(1f), theme.textColor, FontWeight.Medium)
            } else {
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With zero or one anchor there is nothing to jump between, so no chips are
                    // drawn. The empty weighted row still fills the width, which keeps the buttons
                    // on the right edge.
                    if (anchors.size > 1) anchors.forEach { (label, index) -> AnchorChip(label, activeAnchor == index) { onAnchor(index) } }
                }
            }
            if (storeEnabled && !showingHistory) SmallButton(sort.label, "align", false, onCycleSort)
            // The history toggle (a back arrow while viewing history) and refresh sit at the right edge.
            if (storeEnabled) HeaderIconButton(if (showingHistory) "left-arrow" else "clipboard", if (showingHistory) "Back to the wardrobe" else "Purchase history", onToggleHistory)
            // Refresh is shown even when the store is off, unlike the sort and history buttons.
            HeaderIconButton("refresh", "Refresh", onRefresh)
        }
    }
}

@Composable
private fun SectionChip(section: WardrobeSection, selected: Boolean, onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions, so hover state is not lost on
    // redraw.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    val fg = if (selected) theme.accentTextColor else theme.textColor
    // A selected chip keeps the plain border on hover; only an unselected chip switches to the
    // secondary colour.
    Row(
        modifier = Modifier
            .height(33.dp)
            .clip(ppShape(8.dp))
            .background(if (selected) OneConfigTheme.accent else theme.chipBackground)
            .border(1.dp, if (selected || !hovered) theme.borderColor else theme.textColorSecondary, ppShape(8.dp))
            .hoverable(interaction).clickable { onClick() }.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon(section.icon, fg, 14.dp)
        SocialText(section.label, 14.sp, color = fg, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal)
    }
}

/** A jump chip for a sub-section anchor: flat, with a chip-background fill marking the active one
 * and hover lifting the label's shade. */
@Composable
private fun AnchorChip(label: String, active: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    // 26dp sits vertically centred inside the 33dp header row. clickable comes before padding, so
    // the padded area also takes clicks.
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(ppShape(6.dp))
            .background(if (active) theme.chipBackground else Color.Transparent)
            .hoverable(interaction).clickable { onClick() }.padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The active label is always full text colour; hover lifts only inactive labels. maxLines
        // = 1 keeps each chip on one line in the scrolling row.
        SocialText(label, 12.sp, color = if (active) theme.textColor else if (hovered) theme.textColor else theme.textColorSecondary, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal, maxLines = 1)
    }
}

/** A small square icon button with a bordered chip background and a tooltip on hover. */
@Composable
private fun HeaderIconButton(iconPath: String, tooltip: String, onClick: () -> Unit) {
    // 33dp square matches the header row height.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    Box(
        modifier = Modifier
            .size(33.dp)
            .clip(ppShape(8.dp))
            .background(theme.chipBackground)
            .border(1.dp, if (hovered) theme.textColorSecondary else theme.borderColor, ppShape(8.dp))
            .hoverable(interaction).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        ThemedIcon(iconPath, theme.textColor, 14.dp)
        // The tooltip opens above the button.
        if (hovered) TooltipPopup(tooltip, TooltipPlacement.AboveStart)
    }
}

/** A two-option selector that flips the preview column between the player preview and the emote
 * wheel. Equal-width halves; the selected one fills with the accent. */
@Composable
fun PreviewModeToggle(wheelMode: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().height(33.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each option passes its own mode, so clicking the already-selected half still calls
        // onChange with the current value.
        PreviewModeOption("Character", "profiles", selected = !wheelMode, modifier = Modifier.weight(1f)) { onChange(false) }
        PreviewModeOption("Emote wheel", "dots-grid", selected = wheelMode, modifier = Modifier.weight(1f)) { onChange(true) }
    }
}

@Composable
fun PreviewModeOption(label: String, iconPath: String?, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    val fg = if (selected) theme.accentTextColor else theme.textColor
    // The caller's modifier comes first so its weight(1f) sets the width, and fillMaxHeight fills
    // the 33dp row.
    Row(
        modifier = modifier.fillMaxHeight().clip(ppShape(8.dp))
            .background(if (selected) OneConfigTheme.accent else theme.chipBackground)
            .border(1.dp, if (selected || !hovered) theme.borderColor else theme.textColorSecondary, ppShape(8.dp))
            .hoverable(interaction).clickable { onClick() },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon only the label is drawn, still centred by the arrangement.
        if (iconPath != null) ThemedIcon(iconPath, fg, 14.dp)
        SocialText(label, 12.sp, color = fg, fontWeight = FontWeight.Medium)
    }
}
