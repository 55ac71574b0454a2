/*
 * Builds the wardrobe screen's two-row header and a small preview-mode switch. All of it is
 * stateless: the caller passes in every value and gets clicks back through callbacks. The first
 * row holds scrollable section tabs and, when the store is on, the redeem and cart buttons. The
 * second row holds either a "Purchase history" title or scrollable anchor chips, then the sort,
 * history and refresh controls. The showingHistory flag changes both rows at once, so the caller
 * must flip it in onToggleHistory for the header to switch views.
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
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.IconButtonStyle
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme

/**
 * Each anchors pair is a chip label and an index. The same index is handed back through onAnchor
 * and matched against activeAnchor.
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
    onRedeem: () -> Unit,
) {
    val theme = PolyTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(33.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val sectionScroll = rememberScrollState()
            // Each tab is keyed by the section object itself, so a tab click gives onSelectSection
            // the matching WardrobeSection with no lookup.
            val tabItems = sections.map { TabItem(it, it.label, it.icon) }
            // weight(1f) gives the tabs whatever width the store buttons leave, so the tabs scroll
            // sideways and the buttons are never squeezed.
            ScrollContainer(
                state = sectionScroll,
                modifier = Modifier.weight(1f),
                orientation = Orientation.Horizontal,
            ) {
                // No tab is highlighted while the purchase history is shown
                TabRow(
                    tabs = tabItems,
                    selected = if (showingHistory) null else selected,
                    onSelected = { it?.let { s -> onSelectSection(s) } },
                    style = TabStyle.Pill,
                )
            }
            // The cart label is built from cartSize, so a value of 3 shows "Cart (3)". Both
            // buttons are left out entirely when the store is disabled.
            if (storeEnabled) {
                TextButton(text = "Redeem code", onClick = onRedeem)
                TextButton(
                    text = "Cart ($cartSize)",
                    icon = "assets/polyplus/ico/shopping-cart/0.svg",
                    style = ControlStyle.Primary,
                    onClick = onCart,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().height(33.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showingHistory) {
                Text(
                    text = "Purchase history",
                    modifier = Modifier.weight(1f),
                    color = theme.textColor,
                    style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                )
            } else {
                // This scroll state is remembered only inside the non-history branch. Opening the
                // history drops it, so the anchor chips scroll back to the start when the wardrobe
                // returns.
                val anchorScroll = rememberScrollState()
                ScrollContainer(
                    state = anchorScroll,
                    modifier = Modifier.weight(1f),
                    orientation = Orientation.Horizontal,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Chips appear only when there are at least two anchors. With one or none,
                        // the empty row still takes the weighted width and keeps the trailing
                        // buttons pushed to the right.
                        if (anchors.size > 1) {
                            for ((anchorName, firstIdx) in anchors) {
                                // A null activeAnchor highlights no chip. With anchors [("Hats",
                                // 0), ("Capes", 12)] and activeAnchor 12, only the Capes chip is
                                // active.
                                val active = activeAnchor != null && firstIdx == activeAnchor
                                AnchorChip(anchorName, active) { onAnchor(firstIdx) }
                            }
                        }
                    }
                }
            }

            // Sorting applies only to the item grid, so its button is hidden in the history view.
            if (storeEnabled && !showingHistory) {
                TextButton(text = sort.label, icon = "align", onClick = onCycleSort)
            }
            // The same button opens and closes the history. Its icon and tooltip swap so that it
            // reads as "back" while the history is shown.
            if (storeEnabled) {
                IconButton(
                    icon = if (showingHistory) "left-arrow" else "clipboard",
                    tooltip = if (showingHistory) "Back to the wardrobe" else "Purchase history",
                    onClick = onToggleHistory,
                    style = IconButtonStyle.Framed,
                    tooltipPlacement = TooltipPlacement.AboveStart,
                )
            }
            // Refresh is drawn in every state, even when the store is disabled.
            IconButton(
                icon = "refresh",
                tooltip = "Refresh",
                onClick = onRefresh,
                style = IconButtonStyle.Framed,
                tooltipPlacement = TooltipPlacement.AboveStart,
            )
        }
    }
}

@Composable
private fun AnchorChip(label: String, active: Boolean, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and control, so hovering the clickable area is
    // what drives the text color below.
    val hover = rememberHoverState()
    val theme = PolyTheme.current
    val shape = PolyTheme.shape(6.dp)
    // Clipping comes before the background so the active fill follows the rounded shape. Padding
    // comes last, so it falls inside the clickable area.
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(shape)
            .background(if (active) theme.chipBackground else Color.Transparent)
            .hoverable(hover.interactionSource)
            .control(
                label,
                selected = active,
                shape = shape,
                onClick = onClick,
                interactionSource = hover.interactionSource,
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is primary when the chip is active or hovered and secondary otherwise. Only the
        // active chip is medium weight, and maxLines keeps long labels on one line.
        Text(
            text = label,
            color = if (active || hover.hovered) theme.textColor else theme.textColorSecondary,
            style = theme.typography.body.copy(
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }
}

/**
 * The tabs are keyed by Boolean: false is Character and true is Emote wheel. wheelMode therefore
 * selects the tab directly, and onChange receives the new mode.
 */
@Composable
fun PreviewModeToggle(wheelMode: Boolean, onChange: (Boolean) -> Unit) {
    TabRow(
        tabs = listOf(TabItem(false, "Character", "profiles"), TabItem(true, "Emote wheel", "dots-grid")),
        selected = wheelMode,
        onSelected = onChange,
        style = TabStyle.Pill,
    )
}
