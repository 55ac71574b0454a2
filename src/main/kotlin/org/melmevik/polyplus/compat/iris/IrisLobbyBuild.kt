/*
 * Holds a swappable supplier that tells whether a lobby build is underway; it reads false until
 * wire is called, or whenever the supplier throws.
 */
package org.melmevik.polyplus.compat.iris

import java.util.function.BooleanSupplier
import kotlin.jvm.JvmStatic

object IrisLobbyBuild {
    @Volatile
    private var building: BooleanSupplier = BooleanSupplier { false }

    @JvmStatic
    fun wire(source: BooleanSupplier) { building = source }

    @JvmStatic
    fun isBuilding(): Boolean =
        try { building.asBoolean } catch (_: Throwable) { false }
}
