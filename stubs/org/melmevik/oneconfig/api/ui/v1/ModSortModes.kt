// Stand-in for OneConfig's mod list sort modes (the maker's library, not served): the extra orders
// the mods page offers, as registered.
package org.melmevik.oneconfig.api.ui.v1

import java.util.concurrent.CopyOnWriteArrayList

object ModSortModes {
    private val modes = CopyOnWriteArrayList<Any>()

    fun register(mode: Any) {
        modes.addIfAbsent(mode)
    }
}
