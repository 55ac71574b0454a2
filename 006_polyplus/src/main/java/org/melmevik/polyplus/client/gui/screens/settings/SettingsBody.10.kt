package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptions

// This file holds one section of the settings body: the tab strip and tab pages,
// a measure helper, the session effect, the built-in and trailing entry openers,
// the rail column and the external video button. It uses these members, which
// are declared in other sections:
//   private fun SettingsTab.item(): TabItem<String>
//   private fun EntryPage(entry: SettingsEntry, provider: SettingsEntryProvider, parent: () -> Screen)
//   val SettingsGroup.title: String
//   private fun RailGroup(title: String, modifier: Modifier = Modifier)
//   private fun RailRow(label: String, icon: String, active: Boolean, external: Boolean, onClick: () -> Unit)
//   private fun categoryTabPicked(node: SettingsNode, pick: (SettingsTab) -> Unit, id: String)

/**
 * A node's tab strip.
 */
@Composable
private fun CategoryTabs(node: SettingsNode, tab: SettingsTab, pick: (SettingsTab) -> Unit) {
    val items = node.tabs.map { it.item() }
    // The picked tab id goes to categoryTabPicked along with the node and pick.
    UnderlineTabs(items, tab.id) { categoryTabPicked(node, pick, it) }
}

/** One tab's page. */
@Composable
private fun CategoryTabEntry(tab: SettingsTab, leaving: () -> Screen) = key(tab.id) { EntryPage(tab.entry, tab.provider, leaving) }

/** Measures the content for its size but places nothing. */
private fun unplacedMeasure(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    val placeable = measurable.measure(constraints)
    // The placement block is empty, so the layout takes the content's measured size but nothing is
    // placed.
    return scope.layout(placeable.width, placeable.height) { }
}

/** Tells each of the node's providers that the node was opened, ignoring failures. */
private fun categorySessionEffect(node: SettingsNode, scope: DisposableEffectScope): DisposableEffectResult {
    val providers = node.providers
    // Each call is wrapped on its own, so one provider that throws still lets the rest be told the
    // node was opened.
    providers.forEach { runCatching { it.opened(node.id) } }
    // The same providers list goes to the disposer, so the providers told of the opening are the
    // ones handled on dispose.
    return CategorySessionDisposer(providers, scope, node)
}

/** Opens the world options screen. */
private fun openWorldOptions(host: Screen) = WorldOptions.open(host)

/** Opens the given category's settings over the host, if there is one. */
private fun openCategoryOnHost(category: SettingsCategory, host: Screen?) {
    // A null host opens nothing.
    host?.let { SettingsPlatform.open(category, it) }
}

private fun openModsAndReturn(host: Screen) = SettingsMemory.returnOnClose(host) { PolyPlusOneConfigIntegration.openMods() }

private fun openModsSettings(host: Screen?) {
    host?.let { SettingsPlatform.open(SettingsCategory.Mods, it) }
}

/**
 * The left column: each group that has entries gets its title, followed by
 * a row for each of its entries.
 */
@Composable
private fun SettingsRailColumn(entries: List<SettingsEntry>, selected: String, activate: (SettingsEntry) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Groups appear in SettingsGroup declaration order, whatever order the entries arrive in.
        SettingsGroup.entries.forEachIndexed { index, group ->
            val groupEntries = entries.filter { it.group == group }
            // A group with no entries gets no title.
            if (groupEntries.isNotEmpty()) {
                // Padding depends on the group's position in SettingsGroup, so if the first group
                // is empty, the first title shown still gets top padding.
                RailGroup(group.title, if (index == 0) Modifier else Modifier.padding(top = 14.dp))
                groupEntries.forEach { entry ->
                    val external = entry.external != null
                    // External entries are never marked active, even when their id equals
                    // selected.
                    RailRow(entry.label, entry.icon, !external && entry.id == selected, external) { activate(entry) }
                }
            }
        }
    }
}

/**
 * A primary button that opens the video settings.
 */
@Composable
private fun ExternalVideoButton(onOpen: () -> Unit) {
    TextButton("Open video settings", onOpen, style = ControlStyle.Primary, size = ControlSize.Large)
}
