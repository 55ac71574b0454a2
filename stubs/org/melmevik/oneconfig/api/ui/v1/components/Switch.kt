// Stand-in for OneConfig's switch (the maker's library, not served): a pill track with a knob at
// its end while on, in the accent colour; clicking turns it over. A decorative one only shows the
// state (its row takes the clicks).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, decorative: Boolean = false) {
    val theme = OneConfigTheme.current
    val track = modifier.size(36.dp, 20.dp).clip(CircleShape).background(if (checked) theme.primary else theme.control)
    Box(
        if (decorative) track else track.focusRing(CircleShape).toggleable(checked, enabled, Role.Switch, onValueChange = onCheckedChange),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.padding(2.dp).size(16.dp).clip(CircleShape).background(theme.controlThumbColor))
    }
}
