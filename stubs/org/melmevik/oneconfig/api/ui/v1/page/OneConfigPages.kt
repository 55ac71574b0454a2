// Stand-in for OneConfig's page registry (the maker's library, not served): the pages by id, in
// sidebar order (group order, then page order).
package org.melmevik.oneconfig.api.ui.v1.page

import java.util.concurrent.ConcurrentHashMap

object OneConfigPages {
    private val pages = ConcurrentHashMap<String, OneConfigPage>()

    fun byId(id: String): OneConfigPage? = pages[id]

    fun register(page: OneConfigPage) {
        pages[page.id] = page
    }

    fun registerIfAbsent(page: OneConfigPage) {
        pages.putIfAbsent(page.id, page)
    }

    fun all(): List<OneConfigPage> = pages.values.sortedWith(compareBy({ it.group.order }, { it.order }, { it.id }))
}
