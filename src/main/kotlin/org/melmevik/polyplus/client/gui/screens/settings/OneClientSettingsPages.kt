/*
 * Supplies the settings screen with one page per OneClient config tree and with searchable items
 * for those trees' properties. entries() chains the pages so that each one is placed after the one
 * before it. Page resolves a tree from the entry id, shares one ShellController between the header
 * search field and the ConfigScreen, and queues a save when the page is disposed or its tree id
 * changes. search() emits focus strings prefixed "oneclient:option:", and Page reads these back
 * from LocalSettingsFocus to prefill the shell search.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigDestination
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.internal.ui.api.ConfigRegistry
import org.melmevik.oneconfig.internal.ui.components.localizedString
import org.melmevik.oneconfig.internal.ui.screens.ConfigScreen
import org.melmevik.oneconfig.internal.ui.shell.ShellController
import org.melmevik.oneconfig.internal.ui.shell.localShell
import java.util.concurrent.Executors

/** Renders and wires OneClient's own config pages inside the settings screen. */
internal object OneClientSettingsPages : SettingsEntryProvider {
    /**
     * Because this is a single object, every OneClient page shares this controller and its search
     * query. Page clears the query whenever a different tree is shown.
     */
    private val shell = ShellController()
    /**
     * A single worker runs the queued saves one at a time, in the order they were submitted, off
     * the composition thread. The daemon flag stops pending work from keeping the JVM alive.
     */
    private val saveExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PolyPlus-OneClientSettingsSave").apply { isDaemon = true }
    }

    fun register() {
        SettingsPages.register(this)
    }

    override fun entries(): List<SettingsEntry> {
        // Each entry is placed after the id of the entry before it. The first goes after
        // "oneclient:mods", and with trees a and b, b is then placed after a's id.
        var placement: SettingsPlacement = SettingsPlacement.After("oneclient:mods")
        return OneClientConfigs.entries().map { definition ->
            SettingsEntry(
                id = definition.id,
                label = definition.label,
                icon = definition.icon,
                owner = SettingsOwner.oneClient,
                group = SettingsGroup.OneClient,
                placement = placement,
            ).also { placement = SettingsPlacement.After(it.id) }
        }
    }

    override fun search(entry: SettingsEntry, parent: () -> Screen): List<SettingsSearchItem> {
        // Entry ids carry the "oneclient:config:" prefix, so "oneclient:config:hud" looks up tree
        // "hud". An unresolved tree gives no results.
        val tree = tree(entry.id.removePrefix("oneclient:config:")) ?: return emptyList()
        val results = mutableListOf<SettingsSearchItem>()
        // Properties are skipped if they are hidden, shown only on the keybinds page, or have
        // neither a title nor a non-blank titleKey.
        tree.onAllProps { _, property ->
            if (property.display == Property.Display.HIDDEN ||
                property.getMetadata("keybindsPageOnly") == true ||
                property.title == null && (property.getMetadata("titleKey") as? CharSequence).isNullOrBlank()
            ) {
                return@onAllProps
            }
            // The localized title is trimmed, so a key that resolves to whitespace is also skipped
            // below.
            val title = localizedString(property.getMetadata("titleKey"), property.title).trim()
            if (title.isEmpty()) return@onAllProps
            // The description is null only when both the plain description and descriptionKey are
            // missing or blank.
            val description =
                if (property.description == null && (property.getMetadata("descriptionKey") as? CharSequence)
                        .isNullOrBlank()
                ) {
                    null
                } else {
                    localizedString(property.getMetadata("descriptionKey"), property.description)
                }
            // The title doubles as the search query, so selecting the item filters the page down
            // to that option.
            results += SettingsSearchItem(
                title,
                detail = description,
                focus = "oneclient:option:${property.id}",
                query = title,
            )
        }
        return results
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> Screen) {
        val treeId = entry.id.removePrefix("oneclient:config:")
        val revision = ConfigRegistry.revision
        // The lookup is redone when the registry revision changes, so a tree that loads after the
        // page opened can appear without reopening.
        val tree = remember(treeId, revision) { tree(treeId) }
        val focus = LocalSettingsFocus.current

        // Keyed on treeId: switching trees clears the old query, and leaving the page or changing
        // trees saves the previous tree.
        DisposableEffect(treeId) {
            shell.search.clear()
            onDispose { save(treeId) }
        }
        // Only focus values with the option prefix reach the search. Others give null and change
        // nothing.
        LaunchedEffect(focus) { focus.take("oneclient:option:")?.let(shell.search::update) }
        CompositionLocalProvider(
            localShell provides shell,
            LocalSettingsOwner provides SettingsOwner.oneClient,
        ) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OneClientHeader(entry.label, tree != null)
                // The config page takes the room left below the header.
                Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
                    if (tree == null) {
                        OneClientMissingPage(treeId)
                    } else {
                        // The key forces a fresh ConfigScreen, discarding its remembered state,
                        // when the revision or the tree instance changes.
                        key(revision, tree) {
                            ConfigScreen(
                                tree = tree,
                                idPrefix = "polyplus-settings/$treeId",
                                showCategories = treeId,
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun OneClientHeader(title: String, showsSearch: Boolean) {
        SettingsPageHeader(
            title = title,
            subtitle = "Changes apply as you make them.",
            modifier = Modifier.padding(horizontal = OneClientGutter),
            owner = SettingsOwner.oneClient,
        ) {
            // The search field is hidden when no tree was found, since the missing-page state has
            // nothing to filter.
            if (showsSearch) {
                SearchField(
                    value = shell.search.query,
                    onValueChange = remember { { query: String -> shell.search.update(query) } },
                    modifier = Modifier.width(OneClientSearchWidth),
                    placeholder = "Search",
                    size = ControlSize.Regular,
                )
            }
        }
    }

    @Composable
    private fun OneClientMissingPage(treeId: String) {
        EmptyState(
            title = "These settings are not loaded",
            modifier = Modifier.fillMaxSize(),
            icon = "settings",
            description = "They may still be loading, or open in OneConfig instead.",
        ) {
            TextButton(
                text = "Open in OneConfig",
                onClick = remember(treeId) {
                    {
                        OneConfigUI.open(
                            OneConfigDestination.ModConfig(OneConfigPages.modConfig(treeId)),
                        )
                    }
                },
                style = ControlStyle.Primary,
                size = ControlSize.Large,
            )
        }
    }

    /**
     * runCatching turns a throwing lookup into "not found". The active ConfigManager's trees are
     * the fallback when the registry has no match.
     */
    private fun tree(treeId: String): Tree? =
        runCatching { ConfigRegistry.findTree(treeId) }.getOrNull()
            ?: runCatching { ConfigManager.active().trees().firstOrNull { it.id == treeId } }.getOrNull()

    private fun save(treeId: String) {
        // The save runs asynchronously, so disposal returns at once, and any failure is logged
        // rather than thrown.
        saveExecutor.execute {
            runCatching {
                val manager = ConfigManager.active()
                val tree = manager.trees().firstOrNull { it.id == treeId }
                // If the active manager does not list the tree, the save falls back to the
                // id-based overload.
                if (tree != null) manager.save(tree) else manager.save(treeId)
            }.onFailure { error -> logger.error("Failed to save {}", treeId, error) }
        }
    }

    private val logger = LogManager.getLogger("PolyPlus/OneClientSettings")
}
