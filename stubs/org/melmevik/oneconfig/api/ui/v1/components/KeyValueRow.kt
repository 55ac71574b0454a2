// Stand-in for OneConfig's key/value row (the maker's library, not served): a muted label and its
// value at the row's end.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun KeyValueRow(label: String, value: String, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = theme.mutedText, style = theme.typography.small, maxLines = 1)
        Text(value, color = theme.text, style = theme.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
