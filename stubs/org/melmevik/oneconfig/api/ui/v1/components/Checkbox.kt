// Stand-in for OneConfig's check box (the maker's library, not served): a small box, filled in the
// accent colour with a tick while checked; with a change handler a click flips it, without one it
// only shows the state.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Checkbox(checked: Boolean, onChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    val shape = RoundedCornerShape(4.dp)
    val box = if (onChange != null) modifier.focusRing(shape).toggleable(checked, role = Role.Checkbox, onValueChange = onChange) else modifier
    Box(
        box.size(18.dp).background(if (checked) theme.primary else theme.control, shape).border(1.dp, theme.borderColor, shape),
        contentAlignment = Alignment.Center,
    ) { if (checked) Text("✓", color = theme.accentTextColor, style = theme.typography.caption) }
}
