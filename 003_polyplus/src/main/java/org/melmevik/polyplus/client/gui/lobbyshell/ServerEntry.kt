package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_642
import org.melmevik.polyplus.client.featured.FeaturedServer

internal class ServerEntry(
    val data: class_642,
    /** What kind of row this is. */
    val kind: ServerKind,
    /** Position in the saved server list, or -1 when the row isn't saved. */
    val savedIndex: Int = -1,
    /** Featured-server data, if any. */
    val featured: FeaturedServer? = null,
) {
    /**
     * The identity hash separates distinct objects that share an address. The kind keeps the same
     * server apart across kinds.
     */
    val key: String get() = "$kind:${System.identityHashCode(data)}:${data.field_3761}"
}
