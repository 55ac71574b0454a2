package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.SocialDropdown
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbySceneStore

@Composable
private fun CaptureSwitchRow() {
    SwitchRow(
        title = "Capture scenes",
        detail = "Saves good spots while you play",
        checked = LobbySceneStore.captureEnabled,
        enabled = true,
    ) { LobbySceneStore.captureEnabled = !LobbySceneStore.captureEnabled }
}

@Composable
private fun MusicPicker() {
    // The config value is read once into local state. Each selection updates that state to redraw
    // the picker, then writes and saves the config.
    var music by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusic) }
    SocialDropdown(
        label = "Play",
        options = LobbyMusic.entries,
        selected = music,
        labelOf = ::musicLabel,
        modifier = Modifier.fillMaxWidth(),
        onSelected = {
            music = it
            PolyPlusLobbyConfig.lobbyMusic = it
            PolyPlusLobbyConfig.save()
        },
    )
    // Shows a note only when musicDetail returns non-null.
    musicDetail(music)?.let { Note(it) }
    // Volume and unfocused-mute rows appear only for music choices other than OFF and MINECRAFT.
    if (music != LobbyMusic.OFF && music != LobbyMusic.MINECRAFT) {
        MusicVolume()
        MuteUnfocusedRow()
    }
}

/** "Mute when unfocused" switch: same pattern as [CaptureSwitchRow]. */
@Composable
private fun MuteUnfocusedRow() {
    val state = remember { mutableStateOf(PolyPlusLobbyConfig.muteLobbyMusicUnfocused) }
    var muted by state
    SwitchRow(
        title = "Mute when unfocused",
        detail = "Fades out while the game is in the background",
        checked = muted,
        enabled = true,
    ) {
        // Flip local state first so the config receives the new value before saving.
        muted = !muted
        PolyPlusLobbyConfig.muteLobbyMusicUnfocused = muted
        PolyPlusLobbyConfig.save()
    }
}
