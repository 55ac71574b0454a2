package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.compat.Mods

object ArgentumSettingsPages : SettingsEntryProvider {

    fun register() {
        // Without argentum loaded this provider is never registered, so it adds no pages.
        if (!Mods.loaded("argentum")) return
        SettingsPages.register(this)
    }

    /**
     * An unusable bridge yields no entries, so nothing replaces the video tab.
     */
    override fun entries(): List<SettingsEntry> = ArgentumBridge.guard(emptyList()) { bridge ->
        if (!bridge.usable()) return@guard emptyList()
        val video = SettingsCategory.Video.entryId
        var previous: String? = null
        bridge.pages().map { page ->
            // The first page replaces the video tab; each later page follows the one before it.
            val placement = SettingsPlacement.TabIn(
                video,
                previous?.let { SettingsPlacement.After(it) } ?: SettingsPlacement.Replace(video),
            )
            // Set only after placement is built; doing it earlier would place a page after itself.
            previous = page.id
            SettingsEntry(
                id = page.id,
                category = page.label,
                icon = page.icon,
                owner = page.owner,
                group = SettingsGroup.Game,
                placement = placement,
                searchTerms = page.label,
            )
        }
    }

    override fun opened(categoryId: String) {
        ArgentumBridge.guard(Unit) { it.begin() }
    }

    override fun closed(categoryId: String) {
        ArgentumBridge.guard(Unit) { it.apply() }
    }

    override fun search(entry: SettingsEntry, parent: () -> C_85740840): List<SettingsSearchItem> {
        // When argentumGroups gives null, this entry adds no search items.
        val groups = argentumGroups(entry.id) ?: return emptyList()
        return groups.flatMap { group ->
            group.rows.map { row ->
                SettingsSearchItem(
                    SettingsLabels.label(row.key, row.label),
                    row.hint,
                    group.title,
                    row.key,
                )
            } + group.actions.map { action ->
                SettingsSearchItem(action.label, action.hint, group.title, actionFocusKey(action.key))
            }
        }
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> C_85740840) {
        if (ArgentumBridge.get() == null) {
            ArgentumFallback(parent)
            return
        }
        ArgentumPage(entry, parent)
    }
}
