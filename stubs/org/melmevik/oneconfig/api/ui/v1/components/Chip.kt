// Stand-in for OneConfig's chip (the maker's library, not served): a small rounded toggle with its
// label, filled in the accent colour while selected.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ControlSize = ChipDefaults.size,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val theme = OneConfigTheme.current
    Box(
        modifier.height(size.height).clip(CircleShape).background(if (selected) theme.primary else theme.chipBackground)
            .alpha(if (enabled) 1f else theme.disabledAlpha)
            .focusRing(CircleShape).selectable(selected, enabled, onClick = onClick).padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            leading?.invoke()
            Text(text, color = if (selected) theme.accentTextColor else theme.text, style = theme.typography.small, maxLines = 1)
            trailing?.invoke()
        }
    }
}

/** The chip with its handler last, as a trailing lambda. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) = Chip(text, selected, onClick, Modifier)

/** The chip with its text as label and its leading content as leadingIcon. */
@Composable
fun Chip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    size: ControlSize = ChipDefaults.size,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
) = Chip(label, selected, onClick, modifier, size, leading = leadingIcon)
