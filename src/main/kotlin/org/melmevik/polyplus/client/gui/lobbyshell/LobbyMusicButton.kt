/*
 * Draws a lobby dock tile that toggles lobby music, and on hover a popover with sliders for music
 * volume and UI ambience volume. readMusic copies the two config objects into a MusicView held in
 * composable state. A loop re-reads that value every SYNC_MILLIS unless a slider drag is in
 * progress, so changes made elsewhere show up without overwriting a live drag. Hovering the tile
 * or the popover, or dragging a slider, drives a delayed open flag. Slider moves write to config
 * at once, and their done callbacks clear the drag flag and save.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.components.LinkText
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.LobbyMusic

private val POPOVER_WIDTH = 260.dp
private val POPOVER_GAP = 12.dp
private val POPOVER_RADIUS = 16.dp
/**
 * The open delay is slightly longer than the close delay, and both are restarted on every hover
 * change, as traced at the LaunchedEffect below.
 */
private const val OPEN_DELAY_MILLIS = 250L
private const val CLOSE_DELAY_MILLIS = 220L
private const val SYNC_MILLIS = 300L
private const val VOLUME_STEP = 5f

/**
 * Reads both config objects into one value so the composable can replace its whole state in a
 * single assignment.
 */
private fun readMusic(): MusicView = MusicView(
    music = PolyPlusLobbyConfig.lobbyMusic,
    muted = PolyPlusLobbyConfig.lobbyMusicMuted,
    volume = PolyPlusLobbyConfig.lobbyMusicVolume,
    ambience = OneConfigConfig.uiAmbienceVolume,
    ambienceOn = OneConfigConfig.enableUIAmbience,
)

/**
 * Refreshes playback after writing so the new level is heard while dragging; saving is left to
 * saveAmbience when the drag ends.
 */
private fun setAmbience(volume: Float) {
    OneConfigConfig.uiAmbienceVolume = volume
    UiSounds.refreshAmbience()
}

/**
 * The safe call skips saving when INSTANCE is null, and runCatching discards any exception thrown
 * by save.
 */
private fun saveAmbience() {
    runCatching { OneConfigConfig.INSTANCE?.save() }
}

// Turning music on from "off" starts the scene-matched track unmuted; otherwise just flips mute.
private fun toggleMusic() {
    if (PolyPlusLobbyConfig.lobbyMusic == LobbyMusic.OFF) {
        PolyPlusLobbyConfig.lobbyMusic = LobbyMusic.MATCH_SCENE
        PolyPlusLobbyConfig.lobbyMusicMuted = false
    } else {
        PolyPlusLobbyConfig.lobbyMusicMuted = !PolyPlusLobbyConfig.lobbyMusicMuted
    }
    // Saves after either branch, then announces the resulting state; for example OFF becomes
    // MATCH_SCENE, unmuted, and "Music on" is announced.
    PolyPlusLobbyConfig.save()
    A11y.announce(if (PolyPlusLobbyConfig.lobbyMusicMuted) "Music muted" else "Music on")
}

@Composable
fun LobbyMusicButton(lobby: LobbyShell, first: Boolean, last: Boolean) {
    var view by remember { mutableStateOf(readMusic()) }
    // True from a slider's first change until its done callback, which both pauses the sync loop
    // and keeps the popover wanted.
    var dragging by remember { mutableStateOf(false) }
    // Keep in sync with config changes made elsewhere, except while a slider is being dragged.
    LaunchedEffect(Unit) {
        while (true) {
            delay(SYNC_MILLIS)
            if (!dragging) view = readMusic()
        }
    }

    val tileHover = rememberHoverState()
    val popHover = rememberHoverState()
    val wanted = tileHover.hovered || popHover.hovered || dragging
    var open by remember { mutableStateOf(false) }
    // Keyed on wanted, so a change cancels the pending delay. Leaving the tile starts a 220 ms
    // close, and reaching the popover within that time cancels it, so open never turns false.
    LaunchedEffect(wanted) { delay(if (wanted) OPEN_DELAY_MILLIS else CLOSE_DELAY_MILLIS); open = wanted }

    // The action closes the popover before opening the ambience screen. Wrapping it in
    // rememberUpdatedState lets the pointer handler, created once, always call the current lambda.
    val settings = rememberUpdatedState(
        remember(lobby) {
            {
                open = false
                lobby.openAmbience()
            }
        }
    )
    // Right-clicking the tile opens the music settings.
    val contextMenu = remember(settings) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only presses with the secondary button count, and their changes are consumed
                    // so other handlers don't also act on the right-click.
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        event.changes.forEach { it.consume() }
                        settings.value()
                    }
                }
            }
        }
    }

    Box(Modifier.hoverable(tileHover.interactionSource).pointerInput(Unit, contextMenu), contentAlignment = Alignment.TopStart) {
        DockTile(
            label = if (view.silent) "Unmute music" else "Mute music",
            width = DockTileWidth,
            first = first,
            last = last,
            active = open,
            onClick = {
                toggleMusic()
                view = readMusic()
            },
        ) {
            if (view.silent) LobbyIcon("volume-x", OneConfigTheme.current.mutedText) else LobbyIcon("volume-max")
        }

        if (open) {
            // Non-focusable, so the popover does not take keyboard focus; it sits POPOVER_GAP
            // above the tile, centred.
            Popup(rememberAnchoredPosition(Placement.AboveCenter, POPOVER_GAP), properties = PopupProperties(focusable = false)) {
                LobbyUserTheme {
                    // Each slider callback rebuilds the MusicView with only its own field changed,
                    // keeping the tile and popover in step during a drag while the loop is paused.
                    MusicPopover(
                        view = view,
                        modifier = Modifier.hoverable(popHover.interactionSource),
                        onVolume = {
                            dragging = true
                            PolyPlusLobbyConfig.lobbyMusicVolume = it
                            view = MusicView(view.music, view.muted, it, view.ambience, view.ambienceOn)
                        },
                        onVolumeDone = { dragging = false; PolyPlusLobbyConfig.save() },
                        onAmbience = {
                            dragging = true
                            setAmbience(it)
                            view = MusicView(view.music, view.muted, view.volume, it, view.ambienceOn)
                        },
                        onAmbienceDone = { dragging = false; saveAmbience() },
                        onSettings = settings.value,
                    )
                }
            }
        }
    }
}

@Composable
private fun MusicPopover(
    view: MusicView,
    modifier: Modifier,
    onVolume: (Float) -> Unit,
    onVolumeDone: () -> Unit,
    onAmbience: (Float) -> Unit,
    onAmbienceDone: () -> Unit,
    onSettings: () -> Unit,
) {
    // Slider positions are local state seeded from view once per composition of the popover, which
    // is recreated each time it opens. Later updates to view therefore don't move a slider under
    // the pointer.
    var volume by remember { mutableFloatStateOf(view.volume) }
    var ambience by remember { mutableFloatStateOf(view.ambience) }
    // OFF shows "Off", a muted track shows "Muted", and any other case shows the LobbyMusic
    // value's toString.
    val mode = if (view.music == LobbyMusic.OFF) "Off" else if (view.muted) "Muted" else view.music.toString()

    Column(
        Modifier.then(modifier.width(POPOVER_WIDTH)).popup(shape = OneConfigTheme.shape(POPOVER_RADIUS)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Music",
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            Text(
                mode,
                Modifier.padding(start = 12.dp),
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // Disabled when view.silent holds or the MINECRAFT option is chosen; values move in steps
        // of VOLUME_STEP and show as a rounded percentage.
        PanelSlider(
            label = "Lobby music",
            value = volume,
            onValueChange = { volume = it; onVolume(it) },
            onValueChangeFinished = onVolumeDone,
            step = VOLUME_STEP,
            enabled = !view.silent && view.music != LobbyMusic.MINECRAFT,
            valueText = { "${it.roundToInt()}%" },
        )
        // Depends only on the music mute flag and the ambience toggle, not on the selected track.
        PanelSlider(
            label = "OneConfig ambience",
            value = ambience,
            onValueChange = { ambience = it; onAmbience(it) },
            onValueChangeFinished = onAmbienceDone,
            step = VOLUME_STEP,
            enabled = !view.muted && view.ambienceOn,
            valueText = { "${it.roundToInt()}%" },
        )
        // Uses the same action as right-clicking the tile, so the popover closes before the
        // ambience screen opens.
        LinkText("Music settings…", onSettings)
    }
}
