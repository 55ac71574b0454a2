/*
 * Draws the settings search's hits as a scrollable column of clickable rows, or an empty-state
 * message when there are none. Each row shows the hit's icon, then its label over its path. A
 * click anywhere on a row passes that hit to the caller's open callback.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

/** The settings search's hits, one row each (icon, label, where it lives); a click [open]s the hit. */
@Composable
fun SettingsSearchResults(hits: List<SettingsHit>, open: (SettingsHit) -> Unit) {
    // With no hits the function returns right after the empty state, so the scroll container is
    // never built for an empty list.
    if (hits.isEmpty()) {
        EmptyState("No settings found", Modifier.fillMaxSize(), description = "Try another word.", icon = "search")
        return
    }
    val theme = OneConfigTheme.current
    // The remembered scroll state is kept across recompositions while hits stay non-empty; an
    // empty list takes this branch out of composition and drops it.
    ScrollContainer(rememberScrollState(), Modifier.fillMaxSize(), showScrollbar = true) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Clip comes before clickable so the click indication stays inside the entry shape,
            // and padding comes after it so the padded area also takes the click.
            hits.forEach { hit ->
                Row(
                    Modifier.fillMaxWidth().clip(theme.sideBarNavigationEntryShape).clickable { open(hit) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ThemedIcon(hit.icon, theme.textColorSecondary, 16.dp)
                    // weight(1f) gives the text column the width left after the icon and spacing,
                    // and both lines ellipsize at that width.
                    Column(Modifier.weight(1f)) {
                        Text(hit.label, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(hit.path, color = theme.mutedText, style = theme.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
