// Stand-in for OneConfig's toggle row (the maker's library, not served): a label and, at the end, a
// check box or a switch showing checked; a click anywhere on the row flips it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    control: ToggleControl = ToggleControl.Checkbox,
) {
    val theme = OneConfigTheme.current
    val role = if (control == ToggleControl.Switch) Role.Switch else Role.Checkbox
    Row(
        modifier.focusRing().toggleable(checked, role = role, onValueChange = onCheckedChange).padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        if (control == ToggleControl.Switch) {
            Box(
                Modifier.size(34.dp, 20.dp).background(if (checked) theme.primary else theme.control, CircleShape).padding(3.dp),
                contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
            ) { Box(Modifier.size(14.dp).background(theme.controlThumbColor, CircleShape)) }
        } else {
            Checkbox(checked, null)
        }
    }
}

/** A toggle row with a line under its title, faded and inert unless [enabled], and a divider under it when [divider] (the server edit form's capture row). */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    toggleStyle: ToggleControl = ToggleControl.Checkbox,
    divider: Boolean = false,
) {
    val theme = OneConfigTheme.current
    Column(modifier.alpha(if (enabled) 1f else theme.disabledAlpha)) {
        ToggleRow(title, checked, if (enabled) onCheckedChange else { _ -> }, Modifier.fillMaxWidth(), toggleStyle)
        if (subtitle != null) Text(subtitle, color = theme.mutedText, style = theme.typography.caption)
        if (divider) Divider()
    }
}
