/*
 * Builds the lobby's docked customization panel, where the shell's customize state picks which
 * page the panel shows and the home page stacks scene, ambience, time, party, widget and main-menu
 * sections. Sections copy PolyPlusLobbyConfig values into local state, then poll the config every
 * SYNC_MILLIS so edits made elsewhere show up while the panel is open. User edits are written
 * straight back to the config and saved. Moving to deeper pages, going back and closing all go
 * through the customize state.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyTime
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

/**
 * Fixed display order for the time-of-day buttons; TimeSection appends any LobbyTime entries
 * missing from this list after these six, so unlisted entries still get a button.
 */
private val TIME_ORDER = listOf(LobbyTime.CAPTURED, LobbyTime.REAL, LobbyTime.THEME, LobbyTime.DAY, LobbyTime.SUNSET, LobbyTime.NIGHT)

/** Docked panel for every lobby customization. */
@Composable
fun CustomizePanel(lobby: LobbyShell) {
    val state = lobby.customize
    val page = state.page
    // The panel is visible only while the customize state is shown and the shell is on its Home
    // page; a back action is offered only on pages below the customize home page.
    DockedPanel(
        shown = state.shown && lobby.page == LobbyPage.Home,
        title = page.title,
        onClose = state::close,
        onBack = if (page != CustomizePage.Home) state::back else null,
    ) {
        PanelPageSwitch(page, state.forward) { shownPage ->
            when (shownPage) {
                CustomizePage.Home -> HomePage(lobby, state)
                CustomizePage.AllScenes -> AllScenesPage(lobby, state)
                CustomizePage.ServerScenes -> ServerScenesPage(lobby, state)
                CustomizePage.Music -> MusicPage(lobby, state)
                CustomizePage.Capture -> CapturePage(lobby, state)
                CustomizePage.Reveal -> RevealPage(lobby, state)
                CustomizePage.Widgets -> WidgetsPage(lobby, state)
            }
        }
    }
}

// ---- Home --------------------------------------------------------------------------------------

@Composable
private fun HomePage(lobby: LobbyShell, state: CustomizeState) {
    // Collected as state so the party section appears or disappears as soon as membership changes.
    val party by PartyRepository.party.collectAsState()
    PanelPageColumn(scroll = state.homeScroll) {
        PanelSection("Scene", padded = false) {
            SceneSection(lobby, state)
        }
        AmbienceSection(state)
        TimeSection(state)
        if (PartyScene.isMember(party)) PartySection()
        PanelSection {
            DrillRow("package-01", "Widgets", null, onClick = { state.open(CustomizePage.Widgets) })
        }
        PanelSection("Main menu") {
            // Both menu rows close the panel before switching menus.
            DrillRow("logo", "Switch to Gala Client v1 main menu", null, onClick = {
                state.close()
                MainMenuReplacement.switchToPolyPlusMenu()
            })
            DrillRow("minecraft-block", "Switch to vanilla main menu", null, onClick = {
                state.close()
                MainMenuReplacement.switchToVanilla()
            })
        }
    }
}

/** Music toggle, volume and a link to the music page; scrolls into view and flashes when
 *  [CustomizeState.ambienceRequest] asks for it. */
@Composable
private fun AmbienceSection(state: CustomizeState) {
    val requester = remember { BringIntoViewRequester() }
    val highlight = remember { Animatable(0f) }
    // The effect restarts whenever ambienceRequest changes, but acts only when it differs from
    // ambienceHandled, which is updated first so the same request never scrolls and flashes twice;
    // e.g. request 3 with handled 2 sets handled to 3 and runs, while a later launch still at 3
    // returns at once.
    LaunchedEffect(state.ambienceRequest) {
        if (state.ambienceRequest == state.ambienceHandled) return@LaunchedEffect
        state.ambienceHandled = state.ambienceRequest
        // Wait a frame so the section is laid out before scrolling to it.
        withFrameNanos { }
        requester.bringIntoView()
        // With reduced motion the section still scrolls into view but skips the flash.
        if (Motion.reduced) return@LaunchedEffect
        // The background alpha is HIGHLIGHT_ALPHA times this value, so the flash starts at 0.14
        // and fades to 0 over 1400 ms.
        highlight.snapTo(1f)
        highlight.animateTo(0f, tween(HIGHLIGHT_MILLIS))
    }
    var music by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusic) }
    var muted by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusicMuted) }
    var volume by remember { mutableFloatStateOf(PolyPlusLobbyConfig.lobbyMusicVolume) }
    // Picks up config changes made elsewhere while the panel is open.
    LaunchedEffect(Unit) { while (true) { delay(SYNC_MILLIS); music = PolyPlusLobbyConfig.lobbyMusic
        muted = PolyPlusLobbyConfig.lobbyMusicMuted
        volume = PolyPlusLobbyConfig.lobbyMusicVolume } }
    // Music counts as on only when not muted and the chosen track is not OFF.
    val on = !muted && music != LobbyMusic.OFF
    val accent = OneConfigTheme.accent
    val shape = OneConfigTheme.shape(14.dp)
    PanelSection(
        "Ambience & music",
        Modifier.bringIntoViewRequester(requester)
            .background(accent.copy(alpha = HIGHLIGHT_ALPHA * highlight.value), shape),
    ) {
        PanelToggle(
            label = "Lobby music",
            checked = on,
            onCheckedChange = {
                if (it && music == LobbyMusic.OFF) music = LobbyMusic.MATCH_SCENE.also { m -> PolyPlusLobbyConfig.lobbyMusic = m }
                muted = !it
                PolyPlusLobbyConfig.lobbyMusicMuted = muted
                PolyPlusLobbyConfig.save()
            },
            emphasized = true,
        )
        PanelSlider(
            label = "Volume",
            value = volume,
            onValueChange = { volume = it; PolyPlusLobbyConfig.lobbyMusicVolume = it },
            onValueChangeFinished = PolyPlusLobbyConfig::save,
            step = VOLUME_STEP,
            enabled = on && music != LobbyMusic.MINECRAFT,
            valueText = { "${it.roundToInt()}%" },
        )
        DrillRow("headphones-02", "Music", music.toString(), onClick = {
            state.open(CustomizePage.Music)
        })
    }
}

@Composable
private fun TimeSection(state: CustomizeState) {
    var time by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyTime) }
    // Same polling as the ambience section, so a time set elsewhere is reflected within about 300
    // ms.
    LaunchedEffect(Unit) { while (true) { delay(SYNC_MILLIS); time = PolyPlusLobbyConfig.lobbyTime } }
    // Computed once per composition of this section; the six ordered entries come first, then any
    // other entries in declaration order.
    val options = remember { TIME_ORDER + LobbyTime.entries.filterNot { it in TIME_ORDER } }
    PanelSection("Time of day") {
        Segmented(
            options = options,
            selected = time,
            onSelect = {
                time = it
                PolyPlusLobbyConfig.lobbyTime = it
                PolyPlusLobbyConfig.save()
            },
            label = ::timeLabel,
            columns = 3,
        )
        // The reveal label is read straight from the config on each recomposition rather than
        // polled into local state.
        DrillRow("play-circle", "Opening animation",
            PolyPlusLobbyConfig.lobbyReveal.toString(), onClick = { state.open(CustomizePage.Reveal) })
    }
}

/**
 * Three entries get descriptive labels; every other entry falls back to its toString.
 */
internal fun timeLabel(time: LobbyTime): String = when (time) {
    LobbyTime.CAPTURED -> "As captured"; LobbyTime.THEME -> "Match theme"
    LobbyTime.REAL -> "Real time"; else -> time.toString()
}

/** Keep-own-backdrop + the followed scene's label when another backdrop is winning. Only rendered
 *  when actually in a party (see [HomePage]). */
@Composable
private fun PartySection() {
    // Read from PartyScene on each recomposition; the toggle writes straight back to it and this
    // code makes no config save call.
    val owner = PartyScene.keepOwnBackdrop
    PanelSection("Party") {
        PanelToggle("Keep my own backdrop", owner, { PartyScene.keepOwnBackdrop = it },
            hint = "Use your own scene and time in parties")
        // The hint is shown only while following; when followedLabel returns null a generic
        // message is used instead.
        if (!owner) PanelHint(PartyScene.followedLabel()?.let { "Following your leader: $it" }
            ?: "Following your party leader's scene")
    }
}

/**
 * Flash timing and strength, volume slider step in percent, and the config polling interval in
 * milliseconds.
 */
private const val HIGHLIGHT_MILLIS = 1400
private const val HIGHLIGHT_ALPHA = 0.14f
private const val VOLUME_STEP = 5f
private const val SYNC_MILLIS = 300L
