package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.compat.Mods

/**
 * Lifts Sodium's own settings pages into PolyPlus's settings UI.
 */
object SodiumSettingsPages : SettingsEntryProvider {

    @Volatile private var pages: Map<String, SodiumPageRef> = emptyMap()
    @Volatile var firstPageId: String? = null
        private set

    fun register() {
        if (Mods.loaded("sodium")) SettingsPages.register(this)
    }

    override fun entries(): List<SettingsEntry> = SodiumBridge.guard(emptyList()) { bridge ->
        if (!bridge.usable()) return@guard emptyList<SettingsEntry>()
        val refs = bridge.pages()
        // entries() also refreshes the lookup that search() and Page() read, so a page is only
        // found after entries() has listed it.
        pages = refs.associateBy { it.id }
        // Pages with an external opener are skipped, so the FOV group goes on the first page that
        // renders in-app.
        firstPageId = refs.firstOrNull { it.external == null }?.id
        val video = SettingsCategory.Video.entryId
        var previous: String? = null
        refs.map { ref ->
            // Each page follows the previous one; the first takes the Video entry's place.
            val anchor = previous?.let { SettingsPlacement.After(it) } ?: SettingsPlacement.Replace(video)
            previous = ref.id
            SettingsEntry(
                ref.id,
                ref.label,
                ref.icon,
                ref.owner,
                SettingsGroup.Game,
                SettingsPlacement.TabIn(video, anchor),
                ref.external?.let { open -> { host: Screen? -> if (host != null) open.accept(host) } },
                tabLabel = tabLabel(ref),
            )
        }
    }

    override fun opened(categoryId: String) {
        SodiumBridge.guard(Unit) { it.begin() }
    }

    override fun closed(categoryId: String) {
        SodiumBridge.guard(Unit) { it.apply() }
    }

    private fun tabLabel(ref: SodiumPageRef): String {
        val label = ref.label.trim()
        val normalized = label.lowercase()
        return when {
            // Checked first, so any page whose label mentions shaders gets the "Shaders" tab, even
            // a Sodium page.
            normalized.contains("shader") -> "Shaders"
            ref.id.startsWith("sodium:sodium/") -> label
            normalized in GENERIC_LABELS || label.equals(ref.owner.name, ignoreCase = true) ->
                ref.owner.name
            else -> label
        }
    }

    override fun search(entry: SettingsEntry, parent: () -> Screen): List<SettingsSearchItem> {
        val ref = pages[entry.id] ?: return emptyList()
        val groups = SodiumBridge.guard(null) { it.groups(ref.page, parent) } ?: return emptyList()
        // Only that first in-app page gets the FOV group, placed ahead of Sodium's own groups.
        val allGroups = if (ref.id == firstPageId) listOf(fovGroup()) + groups else groups
        return allGroups.flatMap { group ->
            group.rows.map { SettingsSearchItem(SettingsLabels.label(it.key, it.label), it.hint, group.title, it.key) } +
                group.actions.map { SettingsSearchItem(it.label, it.hint, group.title, actionFocusKey(it.key)) }
        }
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> Screen) {
        val ref = pages[entry.id]
        // An unknown id or a missing bridge shows the fallback screen.
        if (ref == null || SodiumBridge.get() == null) {
            SodiumFallback(parent)
            return
        }
        SodiumPage(ref, entry.tabLabel ?: ref.label, parent)
    }
}
