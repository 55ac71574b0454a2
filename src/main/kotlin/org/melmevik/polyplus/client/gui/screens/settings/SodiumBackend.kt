package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.Screen

/**
 * The optional Sodium bridge. Pages are handled as `kotlin.Any` so no Sodium types appear here.
 */
interface SodiumBackend {
    /** Whether the bridge can be used. */
    fun usable(): Boolean

    fun pages(): List<SodiumPageRef>

    /**
     * [page] is the retained [SodiumPageRef.page] object, passed back as Any.
     */
    fun groups(page: Any, parent: () -> Screen): List<SodiumGroup>

    fun dirty(): Boolean

    fun begin()

    fun apply()

    fun undo()
}
