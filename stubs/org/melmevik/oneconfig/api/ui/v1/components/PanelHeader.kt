// Stand-in for OneConfig's panel header (the maker's library, not served): a row with the caller's
// leading content, its icon, the panel's title, then its actions and trailing content.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun PanelHeader(
    title: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle? = null,
    style: TextStyle? = titleStyle,
    leading: @Composable () -> Unit = {},
    icon: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    spacing: Dp = 8.dp,
    horizontalPadding: Dp = 0.dp,
) {
    Row(
        modifier.padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        icon()
        Text(title, style = style ?: OneConfigTheme.current.typography.title, maxLines = 1)
        actions()
        trailing()
    }
}
