package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import net.minecraft.class_642
import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Type-picked art: server favicon, world icon, replay backdrop, or none. */
private val playUnitContent: @Composable (shown: Any?) -> Unit = { shown ->
    when (shown) {
        is class_642 -> {
            ServerRevisions.of(shown)
            // The fallback art for a server is keyed on one of its own fields. Worlds below pass
            // an empty string instead.
            val backdrop = rememberBackdrop(shown.method_49306(), fallbackArt(shown.field_3761))
            WashImage(backdrop)
        }
        is LobbyWorld -> {
            val backdrop = rememberBackdrop(shown.icon, fallbackArt(""))
            WashImage(backdrop)
        }
        is ReplayEntry -> {
            // Replays use their own backdrop helper and pass no fallback argument.
            val backdrop = rememberReplayBackdrop(shown)
            WashImage(backdrop)
        }
        else -> WashImage(null)
    }
}
