// Stand-in for OneConfig's page registry (the maker's library, not served): the pages by id, in
// sidebar order (group order, then page order); OneConfig's own keybinds page is one of them.
package org.melmevik.oneconfig.api.ui.v1.page

import androidx.compose.runtime.Composable
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.oneconfig.internal.ui.screens.KeybindsPage
import org.melmevik.oneconfig.internal.ui.screens.ModConfig

object OneConfigPages {
    private val pages = ConcurrentHashMap<String, OneConfigPage>()

    init {
        register(KeybindsPage)
    }

    fun byId(id: String): OneConfigPage? = pages[id]

    fun register(page: OneConfigPage) {
        pages[page.id] = page
    }

    fun registerIfAbsent(page: OneConfigPage) {
        pages.putIfAbsent(page.id, page)
    }

    /** The page of the config registered as [configId] (its file name): its options, one row each. */
    fun modConfig(configId: String): OneConfigPage =
        object : OneConfigPage("oneconfig:config/$configId", PageText.translatable(configId, configId), "cog", PageGroup.PERSONALIZATION) {
            @Composable
            override fun Content() = ModConfig(configId)
        }

    fun all(): List<OneConfigPage> = pages.values.sortedWith(compareBy({ it.group.order }, { it.order }, { it.id }))
}
