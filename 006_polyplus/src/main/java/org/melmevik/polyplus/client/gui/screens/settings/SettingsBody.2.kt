package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptionsPlatform

private val RailRowHeight = 34.dp

private fun builtInEntries(): List<SettingsEntry> {
    // Mouse renders as an inner tab of Controls when Controls has an in-place provider.
    val controlsInPage = SettingsPages.provider(SettingsCategory.Controls) != null
    // World options is offered only when the platform reports it available. Otherwise no row is
    // shown rather than a dead one.
    val worldEntries = if (WorldOptionsPlatform.available)
        listOf(
            SettingsEntry(
                id = "minecraft:worldoptions", label = "World options", iconOrNull = "assets/polyplus/mainmenu/globe-01.svg",
                external = { host -> WorldOptionsPlatform.open(host) },
            )
        )
    else emptyList()
    // Mods is added separately; categories the platform doesn't support are left out.
    val entries = SettingsCategory.entries
        .filter { it != SettingsCategory.Mods && SettingsPlatform.supports(it) }
        .map { category ->
            val inPage = category == SettingsCategory.Video ||
                    SettingsPages.provider(category) != null
            // A null external marks the entry as rendered in the settings body; otherwise
            // activating it calls the category's own open.
            SettingsEntry(
                id = category.entryId,
                label = category.label,
                iconOrNull = category.icon,
                external = if (inPage) null else {
                    { host -> category.open(host) }
                },
                placement = if (category == SettingsCategory.Mouse && controlsInPage)
                    SettingsPlacement.TabIn(SettingsCategory.Controls.entryId)
                else SettingsPlacement.End,
                // Controls is labelled "Keybinds" in its inner tab.
                innerTabLabel = if (category == SettingsCategory.Controls) "Keybinds" else null,
                category = category,
            )
        }

    // World options, when the platform offers it, always comes after every category entry.
    return entries + worldEntries
}

private fun trailingEntries(): List<SettingsEntry> {
    // Both entries belong to the OneClient group. The second reuses the Mods category's label and
    // icon and opens it through the category.
    return listOf(
        SettingsEntry(
            id = "oneclient:mods",
            label = "Mods",
            iconOrNull = "dots-grid",
            owner = SettingsOwner.oneClient,
            group = SettingsGroup.OneClient,
            external = { host -> org.melmevik.polyplus.client.gui.screens.oneclient.SettingsModsPageApi.open(host) },
        ),
        SettingsEntry(
            id = "oneclient:more-from-mods", label = SettingsCategory.Mods.label,
            iconOrNull = SettingsCategory.Mods.icon,
            owner = SettingsOwner.oneClient, group = SettingsGroup.OneClient,
            external = { host -> SettingsCategory.Mods.open(host) },
            category = SettingsCategory.Mods,
        ),
    )
}

// ─── rail ────────────────────────────────────────────────────────────

@Composable
private fun SettingsRail(
    entries: List<SettingsEntry>,
    selected: String,
    activate: (SettingsEntry) -> Unit,
    modifier: Modifier,
) {
    // Remembered so the rail keeps its scroll position across recompositions.
    val scroll = rememberScrollState()
    ScrollContainer(scroll, modifier, showScrollbar = true) {
        PanelGroup {
            Column(Modifier.fillMaxWidth()) {
                entries.forEachIndexed { index, entry ->
                    // A header names whatever rows follow until the next header.
                    val opensGroup = index == 0 || entries[index - 1].group != entry.group
                    // The first header sits flush with the top, and each later header gets 10dp of
                    // space to set its group apart.
                    if (opensGroup) RailGroup(entry.group.title, Modifier.padding(top = if (index == 0) 0.dp else 10.dp))
                    // Only the row whose id equals selected is drawn active, and only entries with
                    // an external action get the chevron.
                    RailRow(entry.label, entry.icon, entry.id == selected, entry.external != null) {
                        activate(entry)
                    }
                }
            }
        }
    }
}

/** Display name of a [SettingsGroup]. */
val SettingsGroup.title: String
    get() = when (this) {
        SettingsGroup.Game -> "Game"
        SettingsGroup.OneClient -> "Gala Client"
    }

/** A small heading above a group of rail rows. */
@Composable
private fun RailGroup(title: String, modifier: Modifier = Modifier) {
    SectionHeader(
        title = title,
        modifier = modifier.padding(start = 10.dp, bottom = 4.dp),
        contentPadding = PaddingValues(0.dp),
    )
}

@Composable
private fun RailRow(label: String, icon: String, active: Boolean, external: Boolean, onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    // Icon and label share this colour so both follow the selection state together.
    val ink = SelectionDefaults.itemContentColor(active)
    Row(
        Modifier
            .fillMaxWidth()
            .height(RailRowHeight)
            .selectableRow(active, onClick, label, theme.sideBarNavigationEntryShape)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon(icon, ink, 16.dp)
        // Weight 1f with a single ellipsized line lets a long label shrink instead of pushing the
        // chevron off the row.
        Text(
            label,
            Modifier.weight(1f),
            ink,
            theme.typography.body.copy(fontWeight = if (active) FontWeight.Medium else FontWeight.Normal),
            1,
            TextOverflow.Ellipsis,
            false,
        )
        // A trailing chevron marks an entry that opens another screen.
        if (external) LobbyIcon("chevron-right", SelectionDefaults.itemSecondaryColor(active, inactiveColor = theme.mutedText), 14.dp)
    }
}
