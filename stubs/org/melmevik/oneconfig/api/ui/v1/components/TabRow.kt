// Stand-in for OneConfig's tab row (the maker's library, not served): one clickable tab a
// TabItem, its label (and badge, or a dot), the selected one marked by the style: an accent line
// under it, a filled segment, or a filled chip; a tab's tooltip shows on hover; a disabled row shows but takes no clicks. The
// callers name the tabs and the handler in more than one way; each name is an overload.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun <T> TabRow(
    tabs: List<TabItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TabStyle = TabStyle.Underline,
    controlSize: ControlSize = ControlSize.Medium,
    size: ControlSize = controlSize,
    stretch: Boolean = false,
    fillWidth: Boolean = stretch,
    fillMaxWidth: Boolean = fillWidth,
    enabled: Boolean = true,
    scrollable: Boolean = false,
    underlineWidth: Dp = Dp.Unspecified,
    underlineHeight: Dp = 2.dp,
    badgePlacement: TabBadgePlacement = TabBadgePlacement.Inline,
    activation: TabActivation = TabActivation.Manual,
    wantsInitialFocus: Boolean = false,
) {
    val theme = OneConfigTheme.current
    val row = if (fillMaxWidth) modifier.fillMaxWidth() else modifier
    val framed = if (style == TabStyle.Segmented) row.background(theme.control, theme.buttonShape).padding(2.dp) else row
    Row(
        if (scrollable) framed.horizontalScroll(rememberScrollState()) else framed,
        horizontalArrangement = Arrangement.spacedBy(if (style == TabStyle.Segmented) 0.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (tab in tabs) {
            val on = tab.value == selected
            val fill = when {
                !on || style == TabStyle.Underline -> Color.Transparent
                style == TabStyle.Chips || style == TabStyle.Pill -> theme.primary
                else -> theme.surface
            }
            // An underlined tab has no fill of its own: its label takes the accent, readable on whatever lies behind.
            val ink = if (!on) theme.mutedText else if (style == TabStyle.Underline) theme.primary else theme.text
            val cell = Modifier.height(size.height).background(fill, theme.buttonShape)
                .focusRing(theme.buttonShape).clickable(enabled, role = Role.Tab) { onSelect(tab.value) }.padding(horizontal = 10.dp)
            // A tab is as wide as its label, which its underline spans.
            Column(if (fillMaxWidth) cell.weight(1f) else cell.width(IntrinsicSize.Max), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (tab.icon != null) Icon(tab.icon, tint = ink)
                    TooltipBox(tab.tooltip) {
                        Text(tab.label, color = ink, style = theme.typography.label, maxLines = 1)
                    }
                    when {
                        tab.badge != null -> Badge(tab.badge, tone = BadgeTone.Accent, compact = badgePlacement == TabBadgePlacement.Corner)
                        tab.dot != null -> Box(Modifier.size(6.dp).background(theme.primary, CircleShape))
                    }
                }
                if (style == TabStyle.Underline) {
                    val line = if (underlineWidth == Dp.Unspecified) Modifier.fillMaxWidth() else Modifier.width(underlineWidth)
                    Box(line.height(underlineHeight).background(if (on) theme.primary else Color.Transparent))
                }
            }
        }
    }
}

/** A tab row given its tabs as items. */
@Composable
fun <T> TabRow(
    items: List<TabItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TabStyle = TabStyle.Underline,
    controlSize: ControlSize = ControlSize.Medium,
    size: ControlSize = controlSize,
    enabled: Boolean = true,
    scrollable: Boolean = false,
) = TabRow(tabs = items, selected, onSelect, modifier, style, size, enabled = enabled, scrollable = scrollable)

/** A tab row given its handler as onSelected. */
@Composable
fun <T> TabRow(
    tabs: List<TabItem<T>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TabStyle = TabStyle.Underline,
    controlSize: ControlSize = ControlSize.Medium,
    size: ControlSize = controlSize,
    enabled: Boolean = true,
    underlineHeight: Dp = 2.dp,
) = TabRow(tabs, selected, onSelect = onSelected, modifier, style, size, enabled = enabled, underlineHeight = underlineHeight)

/** A tab row given its selection as value and its handler as onValueChange. */
@Composable
fun <T> TabRow(tabs: List<TabItem<T>>, value: T, onValueChange: (T) -> Unit, modifier: Modifier = Modifier, style: TabStyle = TabStyle.Underline) =
    TabRow(tabs, value, onSelect = onValueChange, modifier, style)
