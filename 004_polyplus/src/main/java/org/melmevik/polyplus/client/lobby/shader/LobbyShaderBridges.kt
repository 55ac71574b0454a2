package org.melmevik.polyplus.client.lobby.shader

import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER

/** Resolved once. A failing probe is logged and falls back to no bridge. */
internal object LobbyShaderBridges {
    @JvmStatic
    val current: LobbyShaderBridge by lazy {
        // A null result and a thrown exception both end up as NoBridge.
        runCatching { probe() }
            .onFailure { LOBBY_LOGGER.warn("Shader bridge probe failed, lobby uses no shader bridge", it) }
            .getOrNull() ?: NoBridge
    }

    private fun probe(): LobbyShaderBridge? {
        return null
    }
}
