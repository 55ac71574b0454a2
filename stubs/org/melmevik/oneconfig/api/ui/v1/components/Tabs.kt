// Stand-in for OneConfig's tabs (the maker's library, not served): a tab row on the given surface.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun <T> Tabs(
    items: List<TabItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    surface: Surface = Surface.Primary,
    style: TabStyle = TabStyle.Underline,
) = TabRow(tabs = items, selected = selected, onSelect = onSelect, modifier = modifier.background(surface.color, OneConfigTheme.current.buttonShape), style = style)
