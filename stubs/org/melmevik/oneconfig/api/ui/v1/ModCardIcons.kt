// Stand-in for OneConfig's mod card icons (the maker's library, not served): resolvers that may
// swap a mod's card icon for another.
package org.melmevik.oneconfig.api.ui.v1

import java.util.concurrent.CopyOnWriteArrayList

object ModCardIcons {
    private val resolvers = CopyOnWriteArrayList<(String, String) -> String>()

    fun register(resolver: (modId: String, defaultIcon: String) -> String) {
        resolvers += resolver
    }

}
