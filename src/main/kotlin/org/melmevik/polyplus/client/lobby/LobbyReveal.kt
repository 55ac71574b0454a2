/*
 * Chooses which reveal the lobby floor uses and which shader mode that reveal runs with. active
 * prefers a scene-driven reveal, then the configured one, and replaces RANDOM with a stored pick
 * that next rolls again. Reduced motion, unless a scene drives the reveal, turns off both the
 * waves and the shader mode.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusLobbyConfig

// How the lobby floor is revealed. The player picks one in config; RANDOM resolves to one of the
// others.
enum class LobbyReveal(val id: String, private val label: String, private val shader: Float) {
    RANDOM("random", "Random", 0f),
    WAVE("wave", "Wave", 0f),
    FOCUS("focus", "Focus pull", 1f),
    LIGHT("light", "First light", 2f);

    // The wave builders run only for the shader-less reveals, and not while the reveal is stilled.
    val waves: Boolean get() = shader == 0f && !still()

    override fun toString(): String = label

    companion object {
        // Looks a reveal up by id; RANDOM is never returned.
        fun byId(id: String?): LobbyReveal? = entries.firstOrNull { it != RANDOM && it.id == id }

        // What RANDOM currently resolves to; rolled again by [next].
        private var picked = roll(null)

        // A driven reveal wins; otherwise the configured one, with RANDOM resolved to [picked].
        val active: LobbyReveal
            get() = LobbyScene.drivenReveal()
                ?: PolyPlusLobbyConfig.lobbyReveal.let { if (it == RANDOM) picked else it }

        // Rolls a reveal other than the last one; the startup overlay always gets a wave.
        fun next() {
            picked = if (StartupOverlay.active) WAVE else roll(picked)
            if (PolyPlusLobbyConfig.lobbyReveal == RANDOM) {
                LOBBY_LOGGER.info("Lobby reveal: {}", picked)
            }
        }

        // The active reveal's shader mode, or 0 once the reveal is done or stilled.
        fun shaderMode(progress: Float): Float = if (progress < 1f && !still()) active.shader else 0f

        // Reduced motion stills the reveal unless a scene drives it.
        private fun still(): Boolean = Motion.reduced && LobbyScene.drivenReveal() == null

        /**
         * Once RANDOM and the last pick are excluded, at least two reveals remain, so random never
         * sees an empty list; after FOCUS it picks WAVE or LIGHT.
         */
        private fun roll(last: LobbyReveal?): LobbyReveal = entries.filter { it != RANDOM && it != last }.random()
    }
}
