package org.melmevik.polyplus.compat.iris

import net.irisshaders.iris.gl.uniform.UniformHolder
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency
import org.joml.Vector4f
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyWaveState

/**
 * The `polyplus_LobbyWave` uniform: a per-frame vec4 registered into the pack's uniform holder while a lobby build
 * is running. Reads [LobbyWaveState] once [IrisLobbyReveal.ready] is true, a zero vector before that.
 */
object IrisLobbyUniforms {

    /** The uniform's GLSL name. */
    const val WAVE = "polyplus_LobbyWave"

    /**
     * A single shared instance is returned on every frame before the reveal is ready.
     */
    private val ZERO = Vector4f(0f, 0f, 0f, 0f)

    /** Whether a lobby build is in progress; registration only happens while it reports true. */
    @JvmStatic
    @Volatile
    var buildFlag: IrisBuildFlag = IrisBuildFlag { false }

    /**
     * Counts successful registrations across builds; available needs at least one.
     */
    @Volatile
    private var registered = 0

    @Volatile
    private var failed = false

    /** The wave uniform was registered at least once and no registration has failed. */
    @JvmStatic
    fun available(): Boolean = registered > 0 && !failed

    /** Registers the wave uniform; after the first failure it is never tried again. */
    @JvmStatic
    fun register(uniforms: UniformHolder) {
        // failed is never cleared, so a single failure turns off registration for good.
        if (failed || !buildFlag.building()) return
        runCatching {
            uniforms.uniform4f(UniformUpdateFrequency.PER_FRAME, WAVE) {
                // This runs each frame, so readiness is checked per frame, not at registration.
                if (IrisLobbyReveal.ready()) LobbyWaveState.vector() else ZERO
            }
        }.onSuccess { registered++ }.onFailure {
            failed = true
            LOBBY_LOGGER.warn("Lobby wave uniform registration failed, WAVE_UNIFORM missing", it)
        }
    }
}
