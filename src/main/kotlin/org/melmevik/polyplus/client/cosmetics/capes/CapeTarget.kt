/*
 * Holds the player a cape is being resolved for. Its fields can be set only within the module and
 * start at a placeholder id, with no name and not local.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import java.util.UUID

class CapeTarget {
    var id: UUID = NO_PLAYER
        internal set
    var name: String? = null
        internal set
    var local = false
        internal set
    var below: CapeProvider? = null
        internal set
    var belowCape = false
        internal set

    private companion object {
        /** Placeholder id for when no player is known. */
        val NO_PLAYER = UUID(0L, 0L)
    }
}
