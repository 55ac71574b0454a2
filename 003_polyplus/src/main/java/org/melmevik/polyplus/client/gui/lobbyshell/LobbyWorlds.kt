package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.class_1074
import net.minecraft.class_310
import net.minecraft.class_34
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerState
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerWorld
import org.melmevik.polyplus.client.gui.singleplayer.WorldListPhase
import org.melmevik.polyplus.client.gui.singleplayer.playedText
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The lobby's view of the world list, read through a [SingleplayerState]. The derived [saved] list
 * recomputes whenever that state changes.
 */
class LobbyWorlds(minecraft: class_310) {
    /**
     * This is held as state, so assigning it in reload() invalidates `saved` and `loaded`.
     */
    private var state: SingleplayerState? by mutableStateOf(null)

    /** Non-broken worlds, icons attached. Empty until the listing is ready. */
    val saved: List<LobbyWorld> by derivedStateOf {
        // There is no state until reload() has run, so the list stays empty until then.
        val source = state ?: return@derivedStateOf emptyList()
        if (source.phase != WorldListPhase.Ready) return@derivedStateOf emptyList()
        // Broken worlds are dropped, and a world with no entry in iconBytes gets a null icon.
        source.worlds.filterNot { it.broken }.map { world(it, source.iconBytes[it.id]) }
    }

    /** True once a listing has been requested and is no longer loading. */
    val loaded: Boolean get() = state?.phase.let { it != null && it != WorldListPhase.Loading }

    /**
     * The new state is assigned before reload() is called on it, so `saved` and `loaded` already
     * follow it while it lists.
     */
    fun reload() {
        val shared = SingleplayerState.of(ClientPlatform.currentScreen())
        state = shared
        shared.reload()
    }

    private fun world(world: SingleplayerWorld, icon: ByteArray?) = LobbyWorld(
        id = world.id,
        name = world.name,
        detail = detail(world.summary),
        icon = icon,
        playable = world.canPlay,
    )

    // The game mode, then when the world was last played.
    private fun detail(summary: class_34): String {
        val platform = Platform.i18n()
        // When method_257 is true, the hardcore label is used in place of the mode from
        // method_247.
        val mode =
            if (summary.method_257()) class_1074.method_4662("gameMode.hardcore")
            else summary.method_247().method_32763()
        // The mode is turned into plain text and joined to the played text by a comma.
        return "${platform.getUnformattedText(mode)}, ${playedText(summary.method_249())}"
    }
}
