/*
 * Exposes Sodium's settings pages as tabs in the Video category, fetched through SodiumBridge only
 * when Sodium is loaded. entries() refreshes the cached pages and firstPageId, which search() and
 * Page() later read, so those lookups find nothing until entries() has run. Opening a category
 * begins a bridge session, and closing it applies the changes.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.class_310
import net.minecraft.class_437
import org.melmevik.polyplus.compat.Mods
import java.util.Locale

/**
 * Exposes Sodium's settings pages as settings entries, placed as tabs in the Video category.
 */
object SodiumSettingsPages : SettingsEntryProvider {
    /**
     * Replaced as a whole map on each entries() call; ids missing from it give empty search
     * results and the fallback page.
     */
    @Volatile
    private var pages: Map<String, SodiumPageRef> = emptyMap()
    /** First page without an external screen; its search results also include the field of view group. */
    @Volatile
    var firstPageId: String? = null
        private set

    fun register() {
        if (Mods.loaded("sodium")) {
            SettingsPages.register(this)
        }
    }

    /**
     * Any bridge failure makes guard return an empty list, so no Sodium tabs appear.
     */
    override fun entries(): List<SettingsEntry> = SodiumBridge.guard(emptyList()) { bridge ->
        if (!bridge.usable()) return@guard emptyList()
        val bridgePages = bridge.pages()
        pages = bridgePages.associateBy { it.id }
        firstPageId = bridgePages.firstOrNull { it.external == null }?.id
        val video = SettingsCategory.Video.entryId
        // Chains placements: pages A, B, C get Replace(video), After(A), After(B), so the first
        // page takes the Video slot and the rest follow in bridge order.
        var previous: String? = null
        bridgePages.map { page ->
            val placement = previous?.let { SettingsPlacement.After(it) } ?: SettingsPlacement.Replace(video)
            // The external callback is set only for pages with an external screen, and it ignores
            // a null parent.
            SettingsPlacement.TabIn(video, placement).also { previous = page.id }.let { settingsPlacement ->
                SettingsEntry(page.id, page.label, page.icon, page.owner, SettingsGroup.Game, settingsPlacement, page.external?.let { f -> { screen: class_437? -> if (screen != null) f.accept(screen) } }, tabLabel = tabLabel(page))
            }
        }
    }

    override fun opened(categoryId: String) = SodiumBridge.guard(Unit) { it.begin() }
    override fun closed(categoryId: String) {
        val mc = class_310.method_1551()
        val task = Runnable { SodiumBridge.guard(Unit) { it.apply() } }
        // Calls apply() directly when method_22108() is false, otherwise passes it to
        // method_63588.
        if (!mc.method_22108()) task.run() else mc.method_63588(task)
    }

    /** Shader pages are labelled "Shaders"; generic labels fall back to the owning mod's name. */
    private fun tabLabel(page: SodiumPageRef): String {
        val label = page.label.trim()
        val normalised = label.lowercase(Locale.ROOT)
        // Order matters: a label containing "shader" becomes "Shaders" even on Sodium's own pages,
        // which otherwise keep their label.
        return when {
            "shader" in normalised -> "Shaders"
            page.id.startsWith("sodium:sodium/") -> label
            normalised in GENERIC_LABELS || label.equals(page.owner.name, ignoreCase = true) -> page.owner.name
            else -> label
        }
    }

    override fun search(entry: SettingsEntry, parent: () -> class_437?): List<SettingsSearchItem> {
        val page = pages[entry.id] ?: return emptyList()
        val groups = SodiumBridge.guard(null) { it.groups(page.page, parent) } ?: return emptyList()
        // Only the first page's search results also include the field of view group.
        val source = if (page.id == firstPageId) listOf(fovGroup()) + groups else groups
        return source.flatMap { group ->
            group.rows.map { SettingsSearchItem(SettingsLabels.label(it.key, it.label), it.hint, group.title, it.key) } +
                group.actions.map { SettingsSearchItem(it.label, it.hint, group.title, actionFocusKey(it.key)) }
        }
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> class_437?) {
        val page = pages[entry.id]
        // Falls back when the page isn't cached or the bridge is unavailable.
        if (page == null || SodiumBridge.get() == null) { SodiumFallback(parent); return }
        SodiumPage(page, entry.tabLabel ?: page.label, parent)
    }
}
