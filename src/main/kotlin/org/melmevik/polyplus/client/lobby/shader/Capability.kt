package org.melmevik.polyplus.client.lobby.shader

/** What a bridge has on offer. */
enum class Capability {
    /**
     * Bridges list these in capabilities; NoBridge lists none.
     */
    LOBBY_PIPELINE,
    SSBO_GUARD,
    TERRAIN_REVEAL,
    WAVE_UNIFORM,
    DEPTH_MODEL,
}
