// Stand-in for OneConfig's dialog button row (the maker's library, not served): a dialog's buttons
// in one row across the dialog, packed at its end (End) or from its start.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DialogButtons(layout: DialogButtonLayout = DialogButtonLayout.End, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val arrangement = if (layout == DialogButtonLayout.End) Arrangement.spacedBy(8.dp, Alignment.End) else Arrangement.spacedBy(8.dp)
    Row(modifier.fillMaxWidth(), horizontalArrangement = arrangement, verticalAlignment = Alignment.CenterVertically, content = content)
}
