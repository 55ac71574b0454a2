/*
 * Builds the lobby customize editor as a docked panel: CustomizePanel routes the page held in the
 * shared CustomizeState to a page composable, and the home page stacks scene, ambience, time,
 * effects, party, widget and main-menu sections. Each settings section seeds local Compose state
 * from PolyPlusLobbyConfig, writes every change straight back to the config and saves it, and
 * re-reads the config every SYNC_MILLIS so edits made elsewhere reappear. The ambience section
 * also watches a request value on CustomizeState, scrolling itself into view and fading a tint
 * once per new request.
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
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.LobbyEffects
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbySky
import org.melmevik.polyplus.client.lobby.LobbyTime
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

/** Duration in milliseconds of the highlight fade after an ambience request. */
private const val HIGHLIGHT_MILLIS = 1400

/** Peak tint alpha for that highlight, drawn as the section background. */
private const val HIGHLIGHT_ALPHA = 0.14f

/**
 * Step for the volume slider; the label rounds the value and appends a percent sign, so one step
 * reads as 5%.
 */
private const val VOLUME_STEP = 5f

/** Interval at which the sections resync their values from the config. */
private const val SYNC_MILLIS = 300L

// Time-of-day options in display order.
private val TIME_ORDER = listOf(
  LobbyTime.CAPTURED,
  LobbyTime.REAL,
  LobbyTime.THEME,
  LobbyTime.DAY,
  LobbyTime.SUNSET,
  LobbyTime.NIGHT,
)

/** The customize editor in a docked panel: the home page and its subpages. */
@Composable
fun CustomizePanel(lobby: LobbyShell) {
  val state = lobby.customize
  // The panel shows only while the lobby is on its Home page; this code never clears shown, so the
  // flag is left as it is when the lobby page changes.
  val open = state.shown && lobby.page == LobbyPage.Home
  val page = state.page
  // onBack is null on the customize home page, so only subpages get a back action.
  DockedPanel(
    open = open,
    title = page.title,
    onClose = state::close,
    onBack = if (page == CustomizePage.Home) null else state::back,
  ) {
    PanelPageSwitch(page, state.forward) { shown ->
      when (shown) {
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

@Composable
private fun HomePage(lobby: LobbyShell, state: CustomizeState) {
  val party by PartyRepository.party.collectAsState()
  // The scroll state lives in CustomizeState rather than in a remember here, so the home list
  // keeps its position across trips into subpages.
  PanelPageColumn(scrollState = state.homeScroll) {
    PanelSection("Scene", divider = false) { SceneSection(lobby, state) }
    AmbienceSection(state)
    TimeSection(state)
    EffectsSection()
    // Party comes from a collected flow, so this section appears or disappears as membership
    // changes.
    if (PartyScene.isMember(party)) PartySection()
    PanelSection(null) {
      DrillRow("package-01", "Widgets", null) { state.open(CustomizePage.Widgets) }
    }
    PanelSection("Main menu") {
      DrillRow("logo", "Switch to OneClient v1 main menu", null) {
        // The editor is closed before the main menu is replaced, so its shown flag is already
        // cleared.
        state.close()
        org.melmevik.polyplus.client.gui.MainMenuReplacement.switchToPolyPlusMenu()
      }
      DrillRow("minecraft-block", "Switch to vanilla main menu", null) {
        state.close()
        org.melmevik.polyplus.client.gui.MainMenuReplacement.switchToVanilla()
      }
    }
  }
}

@Composable
private fun AmbienceSection(state: CustomizeState) {
  val requester = remember { BringIntoViewRequester() }
  // On a new ambience request, scrolls the section into view and briefly tints it.
  val tint = remember { Animatable(0f) }
  LaunchedEffect(state.ambienceRequest) {
    // The effect also runs on first composition, for example when the home page comes back from a
    // subpage; if request and handled already match, say 3 and 3, nothing replays.
    if (state.ambienceRequest == state.ambienceHandled) return@LaunchedEffect
    // Marked handled before any suspension, so a cancelled scroll or fade is not repeated on the
    // next launch.
    state.ambienceHandled = state.ambienceRequest
    // Wait one frame so the section is laid out before bringing it into view.
    withFrameNanos { }
    requester.bringIntoView()
    // With reduced motion the section still scrolls into view but skips the tint.
    if (!Motion.reduced) {
      tint.snapTo(1f)
      // The background alpha is HIGHLIGHT_ALPHA times this value, so it starts at 0.14 and drops
      // to 0.07 when the animated value reaches 0.5, ending at zero after 1400 ms.
      tint.animateTo(0f, tween(HIGHLIGHT_MILLIS))
    }
  }
  var music by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusic) }
  var muted by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusicMuted) }
  var volume by remember { mutableFloatStateOf(PolyPlusLobbyConfig.lobbyMusicVolume) }
  // The loop lives as long as the section stays composed and is cancelled with it.
  LaunchedEffect(Unit) {
    while (true) {
      delay(SYNC_MILLIS)
      music = PolyPlusLobbyConfig.lobbyMusic
      muted = PolyPlusLobbyConfig.lobbyMusicMuted
      volume = PolyPlusLobbyConfig.lobbyMusicVolume
    }
  }
  // Both conditions must hold: with muted false but music OFF, the toggle shows off.
  val playing = !muted && music != LobbyMusic.OFF
  val accent = PolyTheme.accent
  val sectionShape = PolyTheme.shape(14.dp)
  PanelSection(
    title = "Ambience & music",
    modifier = Modifier
      .bringIntoViewRequester(requester)
      .background(accent.copy(alpha = HIGHLIGHT_ALPHA * tint.value), sectionShape),
  ) {
    PanelToggle(
      label = "Lobby music",
      checked = playing,
      onCheckedChange = { on ->
        // Turning music on while it is OFF switches to the scene's track so something plays.
        if (on && music == LobbyMusic.OFF) {
          music = LobbyMusic.MATCH_SCENE
          // Written to the config as well, because the next poll would otherwise reset the local
          // value to OFF.
          PolyPlusLobbyConfig.lobbyMusic = music
        }
        muted = !on
        PolyPlusLobbyConfig.lobbyMusicMuted = muted
        PolyPlusLobbyConfig.save()
      },
      prominent = true,
    )
    // Each drag step updates the config, but saving waits until the drag ends; the slider is
    // disabled while nothing plays or the MINECRAFT track is chosen.
    PanelSlider(
      "Volume",
      value = volume,
      onValueChange = {
        volume = it
        PolyPlusLobbyConfig.lobbyMusicVolume = it
      },
      onValueChangeFinished = PolyPlusLobbyConfig::save,
      step = VOLUME_STEP,
      enabled = playing && music != LobbyMusic.MINECRAFT,
      valueText = { "${it.roundToInt()}%" },
    )
    DrillRow("headphones-02", "Music", music.toString()) { state.open(CustomizePage.Music) }
  }
}

@Composable
private fun TimeSection(state: CustomizeState) {
  // Resync from the config so changes made elsewhere show up here.
  var time by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyTime) }
  LaunchedEffect(Unit) {
    while (true) {
      delay(SYNC_MILLIS)
      time = PolyPlusLobbyConfig.lobbyTime
    }
  }
  // Explicit order first, any remaining entries after it.
  val times = remember { TIME_ORDER + LobbyTime.entries.filterNot { it in TIME_ORDER } }
  PanelSection("Time of day") {
    // With three columns the six ordered options fall into two rows.
    Segmented(times, time, {
      time = it
      PolyPlusLobbyConfig.lobbyTime = it
      PolyPlusLobbyConfig.save()
    }, label = ::timeLabel, columns = 3)
    // The reveal value is read from the config only when this section recomposes; it is not polled
    // like the time value.
    DrillRow("play-circle", "Opening animation", PolyPlusLobbyConfig.lobbyReveal.toString()) {
      state.open(CustomizePage.Reveal)
    }
  }
}

@Composable
private fun EffectsSection() {
  // Resync from the config so changes made elsewhere show up here.
  var effects by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyEffects) }
  LaunchedEffect(Unit) {
    while (true) {
      delay(SYNC_MILLIS)
      effects = PolyPlusLobbyConfig.lobbyEffects
    }
  }
  PanelSection("Effects") {
    // Options appear in the enum's declaration order.
    Segmented(LobbyEffects.entries, effects, {
      effects = it
      PolyPlusLobbyConfig.lobbyEffects = it
      PolyPlusLobbyConfig.save()
    })
    PanelHint(effectsHint(effects))
  }
}

/** Hint for the effects picker; for AUTO it names the tier currently in use. */
private fun effectsHint(effects: LobbyEffects): String = when (effects) {
  // For AUTO the hint names the tier from LobbySky.effects at composition, lowercased, for example
  // "Using full effects on your graphics card" when that tier prints as FULL.
  LobbyEffects.AUTO -> "Using ${LobbySky.effects.toString().lowercase()} effects on your graphics card"
  LobbyEffects.FULL -> "Blur, glow and depth of field at full quality"
  LobbyEffects.REDUCED -> "Lighter blur and depth of field for a smoother lobby"
  LobbyEffects.OFF -> "Plain scene with no post-processing"
}

/** Display label for a time-of-day option. */
private fun timeLabel(time: LobbyTime): String = when (time) {
  LobbyTime.CAPTURED -> "As captured"
  LobbyTime.THEME -> "Match theme"
  LobbyTime.REAL -> "Real time"
  else -> time.toString()
}

@Composable
private fun PartySection() {
  val own = PartyScene.keepOwnBackdrop
  PanelSection("Party") {
    PanelToggle(
      label = "Keep my own backdrop",
      checked = own,
      onCheckedChange = PartyScene::setKeepOwnBackdrop,
      description = "Use your own scene and time in parties",
    )
    if (!own) {
      // Uses the followed label when PartyScene provides one and the generic sentence when it
      // returns null.
      PanelHint(PartyScene.followedLabel()?.let { "Following your leader: $it" } ?: "Following your party leader's scene")
    }
  }
}
