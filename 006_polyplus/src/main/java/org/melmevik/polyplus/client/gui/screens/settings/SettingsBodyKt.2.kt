package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.polyplus.client.utils.ClientPlatform

private val RailWidth = 0.dp

/**
 * The settings browser rendered as a body: a search field and a [SettingsRail] on the left and the
 * selected node's content on the right, split by a divider.
 *
 * @param parent supplies the screen to return to; invoked anew each time the body is left.
 */
@Composable
fun SettingsBody(parent: () -> Screen, modifier: Modifier = Modifier) {
    val nodes = remember { SettingsPages.nodes(builtInEntries(), trailingEntries()) }
    val restored = remember { resolve(nodes, SettingsMemory.restore(parent())) }
    var category by remember { mutableStateOf(restored.category) }
    val tabs = remember {
        mutableStateMapOf<String, String>().also { memory ->
            restored.tab?.let { memory[restored.category] = it }
        }
    }
    var query by remember { mutableStateOf("") }
    val focus = remember { SettingsFocus() }

    // Falls back to the first node without an external action, so an entry that opens elsewhere is
    // never shown as a page here.
    val node = nodes.firstOrNull { it.id == category } ?: nodes.firstOrNull { it.entry.external == null } ?: nodes.first()
    // Each node keeps its own remembered tab; external tabs are skipped unless a node has nothing
    // else.
    val tab = node.tabs.firstOrNull { it.id == tabs[node.id] && it.entry.external == null }
        ?: node.tabs.firstOrNull { it.entry.external == null }
        ?: node.tabs.first()

    // Records the current selection against a freshly supplied parent screen, so coming back
    // restores this node and tab.
    val leaving = remember(parent, node, tab) {
        {
            val screen = parent()
            SettingsMemory.leaving(SettingsSelection(node.id, tab.id), screen)
            screen
        }
    }

    val selection = SettingsSelection(node.id, tab.id)
    // Captured once, so the screen this body was first shown in stays the key for its memory until
    // disposal.
    val shown = remember { ClientPlatform.currentScreen() }
    // Runs after every committed composition, so the stored selection always follows the latest
    // node and tab.
    SideEffect { SettingsMemory.showing(shown, parent(), selection) }
    DisposableEffect(shown) { onDispose { SettingsMemory.dropOrphaned(shown) } }

    val activate = remember(focus, leaving) {
        { entry: SettingsEntry ->
            val external = entry.external
            if (external != null) {
                // External entries get the screen to return to, after the current selection has
                // been recorded.
                external(leaving())
            } else {
                query = ""
                category = entry.id
                focus.clear()
            }
        }
    }
    // The selection is recorded before the tab memory changes, so it holds the tab being left.
    val pick = remember(leaving, node) { { picked: SettingsTab -> leaving(); tabs[node.id] = picked.id } }
    val open = remember(leaving, focus) {
        { hit: SettingsHit ->
            leaving()
            // The tab is stored before the category changes, so the new node resolves straight to
            // the hit's tab.
            tabs[hit.nodeId] = hit.tabId
            category = hit.nodeId
            query = ""
            focus.request(hit.targetId)
        }
    }

    // A query of only whitespace does not start a search.
    val searching = !query.isBlank()
    if (searching) {
        EscapeCloses { query = "" }
    }

    Row(
        modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(RailWidth).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SearchField(query, { query = it }, Modifier.fillMaxWidth(), "Search settings", size = ControlSize.Regular)
            SettingsRail(
                nodes.map { it.entry },
                selected = if (searching) "" else node.id,
                onActivate = activate,
                Modifier.fillMaxWidth().weight(1f),
            )
        }
        Divider(vertical = true)
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // While searching, the page stays composed but unplaced; the results take its place.
            Column(Modifier.fillMaxSize().then(if (searching) Modifier.unplaced() else Modifier)) {
                CompositionLocalProvider(LocalSettingsFocus provides focus) {
                    contentBody(node, tab, pick, leaving)
                }
            }
            if (searching) {
                // The index is rebuilt only when the nodes change; hits are refiltered for each
                // query.
                val index = remember(nodes) { SettingsSearch.index(nodes, parent) }
                val hits = remember(index, query) { SettingsSearch.filter(index, query) }
                SettingsSearchResults(hits, open)
            }
        }
    }
}
