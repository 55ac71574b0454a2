/*
 * Builds the wardrobe screen's two-row header as stateless Compose UI. Every value it shows
 * arrives as a parameter and every action leaves through a callback, so the caller owns the
 * section, sort, cart and history state and must flip it. The top row scrolls the section tabs and
 * pins a cart button beside them. The second row shows either anchor chips or a title, then the
 * sort, history and refresh controls. AnchorChip draws one jump target, and PreviewModeToggle is a
 * separate two-tab Boolean switch.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The wardrobe header: a pill category strip with the cart (when the store is
 * enabled) on top, and a tool row below — jump anchors or the history title,
 * the sort chip, purchase history and refresh.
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
    // Read once from the composition local and reused for the history title's colour and
    // typography.
    val theme = OneConfigTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // --- Row 1: the category strip, with the cart pinned to its right. ---
        Row(
            Modifier.fillMaxWidth().height(33.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Remembered at this spot in the composition, so the strip keeps its scroll offset
            // across recompositions.
            val strip = rememberScrollState()
            // Each TabItem is keyed by the section object itself, so TabRow compares its selection
            // against these sections.
            val tabs = sections.map { TabItem(it, it.label, it.icon) }
            // The weight lets the strip fill whatever width the cart button leaves. A null coming
            // back from TabRow is dropped rather than forwarded, so onSelectSection only ever
            // receives a real section.
            ScrollContainer(strip, Modifier.weight(1f), Orientation.Horizontal) {
                // No section is highlighted while the purchase history is shown.
                TabRow(tabs, if (showingHistory) null else selected, { section -> if (section != null) onSelectSection(section) }, style = TabStyle.Pill)
            }
            // The label carries the live count; for example, a cartSize of 3 reads "Cart (3)".
            if (storeEnabled) {
                TextButton(
                    "Cart ($cartSize)",
                    icon = "assets/polyplus/ico/shopping-cart/0.svg",
                    onClick = onCart,
                    style = ControlStyle.Primary,
                )
            }
        }

        // --- Row 2: anchors on the left, management tools on the right. ---
        Row(
            Modifier.fillMaxWidth().height(33.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The left half of this row switches between a title and the anchor chips, while the
            // tools on the right stay in place.
            if (showingHistory) {
                // With no anchors to show, the row's left half names the view instead.
                Text(
                    "Purchase history",
                    Modifier.weight(1f),
                    color = theme.textColor,
                    style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
                )
            } else {
                // This state lives inside the else branch, so it is discarded while history is
                // shown and the chips return scrolled to the start.
                val chips = rememberScrollState()
                ScrollContainer(chips, Modifier.weight(1f), Orientation.Horizontal) {
                    // The Row is composed even with no chips, so the weighted container still
                    // claims the left space and keeps the tools pushed right.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Anchors are only shown when there is more than one.
                        if (anchors.size > 1) {
                            // Each pair destructures to a label and an index, and a chip is active
                            // when its index equals activeAnchor; a null activeAnchor highlights
                            // none. For example, with ("Capes", 12) and activeAnchor 12, that chip
                            // is highlighted and a click calls onAnchor(12).
                            anchors.forEach { (label, index) ->
                                AnchorChip(label, active = activeAnchor == index) { onAnchor(index) }
                            }
                        }
                    }
                }
            }
            // Sorting is offered only in the store-enabled wardrobe view, never in history.
            if (storeEnabled && !showingHistory) {
                TextButton(sort.label, icon = "align", onClick = onCycleSort)
            }
            // The icon and tooltip flip with showingHistory, but both call onToggleHistory, so the
            // caller decides which way to switch.
            if (storeEnabled) {
                IconButton(
                    if (showingHistory) "left-arrow" else "clipboard",
                    if (showingHistory) "Back to the wardrobe" else "Purchase history",
                    onToggleHistory,
                    style = IconButtonStyle.Framed,
                    tooltipPlacement = TooltipPlacement.AboveStart,
                )
            }
            // Refresh is always present, whatever the store or history state.
            IconButton("refresh", "Refresh", onRefresh, style = IconButtonStyle.Framed, tooltipPlacement = TooltipPlacement.AboveStart)
        }
    }
}

/**
 * Draws one anchor as a rounded chip. Its fill marks the active anchor, and its text brightens on
 * hover or when active.
 */
@Composable
private fun AnchorChip(label: String, active: Boolean, onClick: () -> Unit) {
    // One interactionSource feeds both hoverable and the click handler, so hovered reflects
    // pointer state for the text colour.
    val hover = rememberHoverState()
    val theme = OneConfigTheme.current
    // The same shape is passed to clip and to the click handler, so the click outline matches the
    // rounded corners.
    val shape = OneConfigTheme.shape(6.dp)
    // Clip comes before the background so the fill is rounded. Padding is applied after the
    // clickable, so the click area includes the horizontal padding.
    Box(
        Modifier
            .height(26.dp)
            .clip(shape)
            .background(if (active) theme.chipBackground else Color.Transparent)
            .hoverable(hover.interactionSource)
            .oneConfigClickable(label, onClick = onClick, selected = active, shape = shape, interactionSource = hover.interactionSource)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps every chip one line tall within the 26 dp height.
        Text(
            label,
            color = if (active || hover.hovered) theme.textColor else theme.textColorSecondary,
            style = theme.typography.body.copy(
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }
}

/** Mode switch between the character preview and the emote wheel. */
@Composable
fun PreviewModeToggle(wheelMode: Boolean, onChange: (Boolean) -> Unit) {
    // The tab values are the Booleans themselves: false selects "Character", true selects "Emote
    // wheel". onChange receives the tapped tab's value directly.
    TabRow(
        listOf(TabItem(false, "Character", icon = "profiles"), TabItem(true, "Emote wheel", icon = "dots-grid")),
        wheelMode,
        onChange,
        style = TabStyle.Pill,
    )
}
