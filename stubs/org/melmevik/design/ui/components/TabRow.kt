// Stand-in: org.melmevik.design's tab row is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.TabRow as OneConfigTabRow

@Composable
fun <T> TabRow(
    tabs: List<TabItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TabStyle = TabStyle.Underline,
    size: ControlSize = ControlSize.Medium,
    fillWidth: Boolean = false,
    enabled: Boolean = true,
) = OneConfigTabRow(tabs, selected, onSelect, modifier, style, size, fillWidth = fillWidth, enabled = enabled)

/** A tab row given its handler as onSelected. */
@Composable
fun <T> TabRow(
    tabs: List<TabItem<T>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TabStyle = TabStyle.Underline,
    size: ControlSize = ControlSize.Medium,
    fillWidth: Boolean = false,
    enabled: Boolean = true,
    scrollable: Boolean = false,
) = OneConfigTabRow(tabs, selected, onSelect = onSelected, modifier, style, size, fillWidth = fillWidth, enabled = enabled, scrollable = scrollable)
