/*
 * Exposes the lobby's saved-world list, read from the shared singleplayer state of the current
 * screen. Until reload runs, state is null, loaded is false and saved is empty; reload swaps in
 * that shared state and starts its reload, and saved is derived so it recomputes when state
 * changes.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.language.I18n
import net.minecraft.world.level.storage.LevelSummary
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerState
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerWorld
import org.melmevik.polyplus.client.gui.singleplayer.WorldListPhase
import org.melmevik.polyplus.client.gui.singleplayer.playedText
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The saved-world list for the lobby, built from the shared singleplayer state
 * with broken worlds left out.
 */
class LobbyWorlds(minecraft: Minecraft) {
    private var state: SingleplayerState? by mutableStateOf(null)

    /**
     * Any phase past Loading counts, so loaded can be true while saved stays empty.
     */
    val loaded: Boolean get() = state.let { it != null && it.phase != WorldListPhase.Loading }

    val saved: List<LobbyWorld> by derivedStateOf {
        val shared = state ?: return@derivedStateOf emptyList()
        if (shared.phase != WorldListPhase.Ready) return@derivedStateOf emptyList()
        // Broken worlds are dropped before mapping, and each row's icon is looked up by world id.
        shared.worlds.filterNot(SingleplayerWorld::broken).map { world(it, shared.iconBytes[it.id]) }
    }

    fun reload() {
        val shared = SingleplayerState.of(ClientPlatform.currentScreen())
        // Setting state before reload lets loaded and saved follow the new state from the start.
        state = shared
        shared.reload()
    }

    private fun world(world: SingleplayerWorld, icon: ByteArray?): LobbyWorld =
        LobbyWorld(world.id, world.name, detail(world.summary), icon, world.canPlay)

    private fun detail(summary: LevelSummary): String {
        val platform = Platform.i18n()
        // Hardcore overrides the mode name, so a hardcore world reads "hardcore, <played>"
        // whatever its game mode; the value is Any because either kind goes to getUnformattedText.
        val gameMode: Any = if (summary.isHardcore) I18n.get("gameMode.hardcore") else summary.gameMode.shortDisplayName
        val mode = platform.getUnformattedText(gameMode)
        return "$mode, ${playedText(summary.lastPlayed)}"
    }
}
