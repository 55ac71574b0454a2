/*
 * Two heightmap kinds as a bare enum, with no data or logic.
 */
package org.melmevik.polyplus.client.lobby

/** Heightmap type identifiers. */
internal object LobbyHeightmap {
    enum class Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
    }
}
