/*
 * Implements the lobby shader bridge for Iris by combining static probe results, capabilities
 * observed at runtime and lobby pipeline state into the answers the lobby shader code queries.
 * capabilities is rebuilt on each read, so it reflects current pipeline state rather than a cached
 * set.
 */
package org.melmevik.polyplus.compat.iris

import java.util.EnumSet
import net.irisshaders.iris.Iris
import org.melmevik.polyplus.client.lobby.shader.Capability
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge

internal object IrisLobbyBridge : LobbyShaderBridge {
    override val capabilities: Set<Capability>
        get() {
            val found = EnumSet.noneOf(Capability::class.java)
            if (IrisProbe.bufferGuard) found.add(Capability.SSBO_GUARD)
            // LOBBY_PIPELINE needs the probe, a runtime sighting and no give-up; the loop below
            // skips it and SSBO_GUARD so that a sighting alone cannot add them.
            if (IrisProbe.lobbyPipeline && IrisHooks.hasSeen(Capability.LOBBY_PIPELINE) && !IrisLobbyPipelines.gaveUp()) {
                found.add(Capability.LOBBY_PIPELINE)
            }
            if (depthModel() != DepthModel.UNKNOWN) found.add(Capability.DEPTH_MODEL)
            if (IrisLobbyPipelines.lobbyPatched() && IrisLobbyReveal.ready()) found.add(Capability.TERRAIN_REVEAL)
            for (capability: Capability in IrisHooks.observed()) {
                if (capability != Capability.LOBBY_PIPELINE && capability != Capability.SSBO_GUARD) found.add(capability)
            }
            return found
        }

    override fun packActive(): Boolean = try {
        Iris.getCurrentPack().isPresent
    } catch (_: Throwable) {
        false
    }

    override fun engagedThisFrame(): Boolean = IrisLobbyPipelines.engaged()

    override fun prewarm() = IrisLobbyPipelines.prewarm()

    override fun release() = IrisLobbyPipelines.releaseNow()

    override fun revealInTerrain(): Boolean =
        engagedThisFrame()
            && IrisLobbyPipelines.lobbyPatched()
            && IrisLobbyReveal.ready()
            && IrisHooks.hasSeen(Capability.WAVE_UNIFORM)

    /**
     * When no ringInPost supplier is wired, or it throws, the answer falls back to whether a
     * shader pack is loaded.
     */
    override fun ringInPost(): Boolean = IrisHooks.ring(fallback = packActive())

    override fun depthModel(): DepthModel = IrisDepthModel.depthModel()

    override fun packDepthOfField(): Boolean = IrisPackOptions.depthOfField()
}
