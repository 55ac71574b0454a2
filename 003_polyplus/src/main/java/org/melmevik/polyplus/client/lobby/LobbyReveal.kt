package org.melmevik.polyplus.client.lobby

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusLobbyConfig

/**
 * How the lobby room is revealed; [shader] is the shader mode used while the reveal is in progress.
 */
enum class LobbyReveal(val id: String, private val label: String, private val shader: Float) {
    RANDOM("random", "Random", 0.0f),
    WAVE("wave", "Wave", 0.0f),
    FOCUS("focus", "Focus pull", 1.0f),
    LIGHT("light", "First light", 2.0f);

    /** True for modes without a shader effect, unless the reveal is held still. */
    val waves get() = shader == 0.0f && !still()

    override fun toString() = label

    companion object {
        // The current pick for RANDOM, seeded through the same picker as [next].
        private var picked: LobbyReveal = roll(null)

        /**
         * RANDOM is never returned; a null or unknown id gives null.
         */
        fun byId(id: String?) = entries.firstOrNull { it != RANDOM && it.id == id }

        /** The mode in effect: the scene's driven reveal if any, else the configured one with RANDOM collapsed to the current pick. */
        val active: LobbyReveal get() = LobbyScene.drivenReveal() ?: PolyPlusLobbyConfig.lobbyReveal.let { if (it == RANDOM) picked else it }

        /** Re-rolls the pick, or forces Wave while the startup overlay is active. */
        fun next() {
            // Rolling against the previous pick means two consecutive picks always differ.
            picked = if (StartupOverlay.active) WAVE else roll(picked)
            if (PolyPlusLobbyConfig.lobbyReveal == RANDOM) LOBBY_LOGGER.info("Lobby reveal: {}", picked)
        }

        /** The shader mode for an in-progress reveal, or 0 once it lands or while held still. */
        fun shaderMode(progress: Float): Float = if (progress < 1f && !still()) active.shader else 0f

        /** Reduced motion with no reveal driven by the scene. */
        private fun still() = Motion.reduced && LobbyScene.drivenReveal() == null

        /**
         * Three modes remain after removing RANDOM, and at most one more is removed, so random()
         * never sees an empty list.
         */
        private fun roll(last: LobbyReveal?) = entries.filter { it != RANDOM && it != last }.random()
    }
}
