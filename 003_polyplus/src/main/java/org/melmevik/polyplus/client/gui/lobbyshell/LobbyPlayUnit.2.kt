package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.ImageBitmap

import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerFlows
import org.melmevik.polyplus.compat.replay.ReplayEntry

/**
 * Method references bound to the unit-returning callbacks ([addServer], [create], [watch],
 * [stopHosting]).
 */
private fun LobbyShell.addServerAction(): () -> Unit = this::addServer
/**
 * Bound to this SingleplayerFlows instance, not to the LobbyShell.
 */
private fun SingleplayerFlows.createAction(): () -> Unit = this::create
private fun LobbyShell.watchAction(): (ReplayEntry) -> Unit = this::watch
private fun LobbyShell.stopHostingAction(): () -> Unit = this::stopHosting

/** Loads the backdrop for a server panel, keyed on [key]. */
private suspend fun backdropLoader(key: Int, bytes: ByteArray, fallback: String): ImageBitmap? =
    backdropFor(key, bytes, fallback)

/**
 * Resolves a recording's backdrop the same way [backdropLoader] does for a server panel, keyed on
 * the icon's content hash, or on [fallback]'s hash when the recording has no icon.
 */
private suspend fun replayBackdropLoader(entry: ReplayEntry, fallback: String): ImageBitmap? {
    val bytes = entry.icon
    // Icon hashes and fallback hashes share one key space, so icon-less recordings with equal
    // fallbacks resolve to the same key.
    return backdropFor(bytes?.contentHashCode() ?: fallback.hashCode(), bytes, fallback)
}
