package org.melmevik.polyplus.client.lobby.shader

import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.iris.IrisProbe

/**
 * Probes once, picks once, logs once. Falls back to [NoBridge] when no bridge is found.
 */
object LobbyShaderBridges {
    /**
     * The probe runs on first access only; a thrown error and a null result both end as NoBridge,
     * fixed from then on.
     */
    @JvmStatic
    val current: LobbyShaderBridge by lazy {
        runCatching { probe() }
            .onFailure { LOBBY_LOGGER.warn("Shader bridge probe failed, lobby uses no shader bridge", it) }
            .getOrNull()
            ?: NoBridge
    }

    private fun probe(): LobbyShaderBridge? {
        if (Mods.iris) return IrisProbe.bridge()
        return null
    }
}
