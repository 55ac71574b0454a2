// Stand-in for OneConfig's changelog source registry (the maker's library, not served).
package org.melmevik.oneconfig.api.ui.v1

import java.util.concurrent.CopyOnWriteArrayList

object ChangelogSources {
    private val sources = CopyOnWriteArrayList<ChangelogSource>()

    fun register(source: ChangelogSource) {
        sources.addIfAbsent(source)
    }
}
