package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Card-style warning row with an icon, a message and one action button.
 */
@Composable
fun WardrobeBanner(text: String, action: String, onAction: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .themedSurface(kind = SurfaceKind.Card, shape = OneConfigTheme.shape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("alert-circle", null, tint = theme.warning, modifier = Modifier.size(16.dp))
        // Weight 1 gives the text all width left over after the icon and button, keeping the
        // button pinned to the right edge.
        Text(text = text, modifier = Modifier.weight(1f), color = theme.textColor, style = OneConfigTheme.current.typography.small)
        TextButton(action, icon = "keyboard", onClick = onAction)
    }
}

@Composable
private fun LibraryIntro(note: String, action: String?, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(33.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(note, Modifier.weight(1f), color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        // With a null action no button is drawn, and the note fills the row.
        if (action != null) {
            TextButton(action, icon = "plus", onClick = onAction)
        }
    }
}
