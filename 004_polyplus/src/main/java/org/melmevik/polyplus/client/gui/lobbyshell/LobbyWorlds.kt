package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerState
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerWorld
import org.melmevik.polyplus.client.gui.singleplayer.WorldListPhase
import org.melmevik.polyplus.client.gui.singleplayer.playedText
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyLevelSummary
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * the saved worlds for the lobby, read through the shared [SingleplayerState].
 */
class LobbyWorlds(minecraft: Minecraft) {
    /**
     * state, so [saved] and [loaded] recompute when [reload] swaps it.
     */
    private var state by mutableStateOf<SingleplayerState?>(null)

    /** the worlds that are not broken, empty until the shared state is [WorldListPhase.Ready]. */
    val saved: List<LobbyWorld> by derivedStateOf {
        val s = state ?: return@derivedStateOf emptyList()
        if (s.phase != WorldListPhase.Ready) return@derivedStateOf emptyList()
        // icons are looked up by world id; a world without one gets a null icon.
        s.worlds.filterNot { it.broken }.map { world(it, s.iconBytes[it.id]) }
    }

    /**
     * true for every phase past loading, including phases other than ready where [saved] stays
     * empty.
     */
    val loaded: Boolean get() = state.let { it != null && it.phase != WorldListPhase.Loading }

    /**
     * takes the shared state for the current screen and asks it to read the worlds again.
     */
    fun reload() {
        // the shared state is chosen by the current screen, so each screen reads its own.
        val shared = SingleplayerState.of(ClientPlatform.currentScreen())
        // stored before the reload starts, so [loaded] and [saved] follow this state's phase from
        // the start.
        state = shared
        shared.reload()
    }

    /** one saved world as a lobby card. */
    private fun world(world: SingleplayerWorld, icon: ByteArray?) = LobbyWorld(
        id = world.id,
        name = world.name,
        detail = detail(world.summary),
        icon = icon,
        canPlay = world.canPlay,
    )

    // game mode, then when it was last played, as one line; the phrasing is [playedText]'s
    private fun detail(summary: LobbyLevelSummary): String {
        // hardcore replaces the game mode key.
        val mode = summary.isHardcore.let { hardcore ->
            if (hardcore) LobbyI18n.get("gameMode.hardcore") else LobbyI18n.get("gameMode.${summary.gameMode.m_51006294()}")
        }
        // [mode] is a key here and is translated only at this step.
        return "${Platform.i18n().getUnformattedText(mode)}, ${playedText(summary.lastPlayed)}"
    }
}
