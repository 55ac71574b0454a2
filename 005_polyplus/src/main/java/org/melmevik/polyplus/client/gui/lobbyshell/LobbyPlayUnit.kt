/*
 * Picks a play unit's art by the shown value's type: class_642 and LobbyWorld get backdrops with
 * fallback art, ReplayEntry a replay backdrop, anything else WashImage(null).
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import net.minecraft.class_642
import org.melmevik.polyplus.compat.replay.ReplayEntry

@Composable
private fun LobbyPlayUnitArt(shown: Any?) = when (shown) {
    is class_642 -> {
        ServerRevisions.of(shown)
        WashImage(rememberBackdrop(shown.method_49306(), fallbackArt(shown.field_3761)))
    }
    is LobbyWorld -> WashImage(rememberBackdrop(shown.icon, fallbackArt("")))
    is ReplayEntry -> WashImage(rememberReplayBackdrop(shown))
    else -> WashImage(null)
}
