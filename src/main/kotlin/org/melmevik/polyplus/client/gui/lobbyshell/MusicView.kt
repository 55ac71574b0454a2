package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbyMusic

/**
 * the lobby's music settings as one value.
 */
internal class MusicView(
    val music: LobbyMusic,
    val muted: Boolean,
    val volume: Float,
    val ambience: Float,
    val ambienceOn: Boolean,
) {
    /** silent when muted or when the music is off. */
    val silent get() = muted || music == LobbyMusic.OFF
}
