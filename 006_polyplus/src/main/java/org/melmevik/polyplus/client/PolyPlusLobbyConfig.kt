package org.melmevik.polyplus.client

import kotlin.math.roundToInt
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.gui.widgets.WidgetMigration
import org.melmevik.polyplus.client.lobby.LobbyCaptureFrequency
import org.melmevik.polyplus.client.lobby.LobbyCaptureView
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyReveal
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.LobbyTime
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.SparkCompat

object PolyPlusLobbyConfig : Config(
    "polyplus-lobby.json",
    "Lobby (Gala Client)",
    Config.Category.OTHER,
) {
    @Transient
    private val LOGGER = LogManager.getLogger()
    /**
     * Set by migrateFromSplitConfigs once the old polyplus.json and polyplus-mainmenu.json values
     * have been imported.
     */
    @Suppress("MemberVisibilityCanBePrivate", "unused")
    @JvmStatic @Include var migratedFromSplitConfigs: Boolean = false
    // Whether the server list view is active. Persisted so the last-used view is kept.
    @JvmStatic @Include var serverListView: Boolean = false
    // Whether the user has already seen the first-run tour.
    @JvmStatic @Include var tourSeen: Boolean = false

    @JvmStatic @Dropdown(
        title = "Lobby Reveal",
        description = "Choose how the lobby scene appears when the menu opens.",
        options = ["Random", "Wave", "Focus pull", "First light"],
    )
    var lobbyReveal: LobbyReveal = LobbyReveal.RANDOM

    @JvmStatic @Dropdown(
        title = "Lobby Time",
        description = "Choose the time of day in the lobby scene.",
        options = ["As captured", "Match theme", "Real time", "Day", "Sunset", "Night"],
    )
    var lobbyTime: LobbyTime = LobbyTime.CAPTURED

    @JvmStatic @Switch(title = "Vignette", description = "Darken the edges of the lobby background.")
    var lobbyVignette: Boolean = true

    @JvmStatic @Dropdown(
        title = "Lobby Music",
        description = "Choose the music that plays in the lobby.",
        options = ["Match scene", "Day", "Night", "Sunset", "Aurora", "Home", "Cave", "Nether", "The End", "Minecraft music", "Off"],
    )
    var lobbyMusic: LobbyMusic = LobbyMusic.MATCH_SCENE

    @JvmStatic @Slider(
        title = "Lobby Music Volume",
        description = "How loud the lobby music plays, in percent.",
        min = 0f, max = 100f, step = 5f,
    )
    /**
     * Percent, 0-100. The default of 100 is replaced once by inheritMusicVolume.
     */
    var lobbyMusicVolume: Float = 100f

    // Whether lobbyMusicVolume has been back-filled from OneConfig's `uiAmbienceVolume` (same
    // 0-100 scale) yet. Persisted so the inheritance only ever happens once.
    @JvmStatic @Include var lobbyMusicVolumeInherited: Boolean = false

    @JvmStatic @Switch(
        title = "Mute Lobby Music",
        description = "Silence the lobby music and OneConfig's ambience without changing your track or volume.",
    )
    var lobbyMusicMuted: Boolean = false

    @JvmStatic @Switch(
        title = "Mute When Unfocused",
        description = "Fade out the lobby music while the game window isn't focused.",
    )
    var muteLobbyMusicUnfocused: Boolean = false

    @JvmStatic @Switch(
        title = "Mute During Media",
        description = "Fade out the lobby music and OneConfig's ambience while music or a video plays on your computer.",
    )
    var muteAmbienceDuringMedia: Boolean = true

    // The X button asks before quitting by default. These two settings change that flow: skip the
    // popup entirely, or require a second click instead of a popup. The second one is hidden while
    // the first is on.
    @JvmStatic @Switch(
        title = "Quit Without Asking",
        description = "Close the game as soon as you press the X button in the lobby, without asking first.",
        subcategory = "Quit Button",
    )
    var quitWithoutConfirmation: Boolean = false

    @JvmStatic @Switch(
        title = "Click Twice to Quit",
        description = "Press the X button twice to close the game, with no popup.",
        subcategory = "Quit Button",
    )
    /**
     * Hidden while quitWithoutConfirmation is on, since no confirmation step is left for a second
     * click to replace.
     */
    var quitClickTwice: Boolean = false

    // Legacy visibility flag for the lobby media widget; folded into lobbyWidgets by migrateWidgets.
    @JvmStatic @Include var lobbyMediaWidget: Boolean = true

    @JvmStatic @Include var lobbyMediaWidgetSize: LobbyMediaSize = LobbyMediaSize.COMPACT

    // The widgets laid out over the lobby and their order, stored as strings.
    @JvmStatic @Include var lobbyWidgets: String = ""

    @JvmStatic @Include var lobbyWidgetOrder: String = ""

    // One-shot migration flag: set once migrateWidgets has run.
    @JvmStatic @Include var widgetsMigrated: Boolean = false

    @JvmStatic @Dropdown(
        title = "Scene Capture",
        description = "How often the lobby saves scenes while you play. You can still capture a spot by hand.",
        options = ["Often", "Normal", "Rarely", "Off"],
    )
    var lobbyCaptureFrequency: LobbyCaptureFrequency = LobbyCaptureFrequency.NORMAL

    @JvmStatic @Dropdown(
        title = "Scene View",
        description = "Use the best view around you, or a random good one.",
        options = ["Best", "Random"],
    )
    var lobbyCaptureView: LobbyCaptureView = LobbyCaptureView.BEST

    @JvmStatic @Slider(
        title = "Automatic Scene Limit",
        description = "How many automatic captures to keep. 0 keeps them all. Favourites are never removed.",
        min = 0f, max = 100f, step = 5f,
    )
    /**
     * 0 keeps every automatic capture; the value is rounded to an int before it reaches
     * LobbySceneStore.
     */
    var sceneCaptureLimit: Float = 0f

    /**
     * preload() runs first so the saved values are in place before the migrations read their flags
     * and overwrite fields; running it later would let the stored file clobber migrated values.
     */
    init {
        preload()
        migrateFromSplitConfigs()
        // Runs after the split-config migration, and each migration saves on its own, so a failure
        // in one does not undo the other's flag.
        migrateWidgets()
        // Pushes the loaded limit once at startup, since the callback below only fires on later
        // changes. The slider steps by 5, so a stored 25f becomes 25; 0 means no limit.
        LobbySceneStore.setCaptureLimit(sceneCaptureLimit.roundToInt())
        addCallback("sceneCaptureLimit") { LobbySceneStore.setCaptureLimit(sceneCaptureLimit.roundToInt()) }
        // Same condition as the unfocus-mute switch below: the volume slider has nothing to
        // control when lobby music is off or Minecraft's music is chosen.
        hideIf("lobbyMusicVolume") { lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT }
        // Hide the unfocus-mute switch when music is off or Minecraft's own music is selected.
        hideIf("muteLobbyMusicUnfocused") { lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT }
        // Clicking twice only matters while quitting still asks first.
        hideIf("quitClickTwice") { quitWithoutConfirmation }
        // The media mute is only offered when Evergreen HUD is installed.
        hideIf("muteAmbienceDuringMedia") { !Mods.evergreenHud }
        // Last in init so the hide rules are registered even if OneConfig's tree is not ready and
        // this returns early; it is public so a later caller can retry.
        inheritMusicVolume()
    }

    // Pulls lobbyMusicVolume from OneConfig's `uiAmbienceVolume` the first time, so the lobby keeps
    // whatever level the user was already hearing from OneConfig's UI ambience. Deferred until
    // OneConfig's tree is loaded. Runs only once (guarded by lobbyMusicVolumeInherited) so it never
    // clobbers a preference the user later sets.
    fun inheritMusicVolume() {
        if (lobbyMusicVolumeInherited) return
        // If OneConfig's own config isn't loaded yet, leave the flag false so a later call performs
        // the inheritance exactly once.
        if (OneConfigConfig.INSTANCE?.getTree() == null) return
        // When OneConfig has UI ambience switched off, start PolyPlus's music muted rather than at the
        // default 100%. Otherwise mirror the level they had.
        lobbyMusicVolume = if (OneConfigConfig.enableUIAmbience) OneConfigConfig.uiAmbienceVolume.coerceIn(0f, 100f) else 0f
        // Set only after the volume is assigned, so an early return above leaves the inheritance
        // pending rather than lost.
        lobbyMusicVolumeInherited = true
        save()
    }

    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return

        loadPolyPlusOptions("polyplus.json", "lobby", LOGGER) { jo ->
            if (jo.has("lobbyReveal"))         lobbyReveal = LobbyReveal.valueOf(jo["lobbyReveal"].asString)
            if (jo.has("lobbyTime"))           lobbyTime   = LobbyTime.valueOf(jo["lobbyTime"].asString)
            if (jo.has("lobbyVignette"))       lobbyVignette = jo["lobbyVignette"].asBoolean
            if (jo.has("lobbyMusic"))          lobbyMusic  = LobbyMusic.valueOf(jo["lobbyMusic"].asString)
            if (jo.has("lobbyMusicVolume"))    lobbyMusicVolume = jo["lobbyMusicVolume"].asFloat
            if (jo.has("lobbyMusicMuted"))          lobbyMusicMuted          = jo["lobbyMusicMuted"].asBoolean
            if (jo.has("muteLobbyMusicUnfocused"))  muteLobbyMusicUnfocused  = jo["muteLobbyMusicUnfocused"].asBoolean
            if (jo.has("muteAmbienceDuringMedia")) muteAmbienceDuringMedia = jo["muteAmbienceDuringMedia"].asBoolean
        }

        // Read after polyplus.json, so where both files hold a key, the value from
        // polyplus-mainmenu.json wins.
        loadPolyPlusOptions("polyplus-mainmenu.json", "lobby", LOGGER) { jo ->
            if (jo.has("lobbyReveal"))         lobbyReveal = LobbyReveal.valueOf(jo["lobbyReveal"].asString)
            if (jo.has("lobbyTime"))           lobbyTime   = LobbyTime.valueOf(jo["lobbyTime"].asString)
            if (jo.has("lobbyVignette"))       lobbyVignette = jo["lobbyVignette"].asBoolean
            if (jo.has("lobbyMusic"))          lobbyMusic  = LobbyMusic.valueOf(jo["lobbyMusic"].asString)
            if (jo.has("lobbyMusicVolume"))    lobbyMusicVolume = jo["lobbyMusicVolume"].asFloat
            if (jo.has("lobbyMusicMuted"))          lobbyMusicMuted          = jo["lobbyMusicMuted"].asBoolean
            if (jo.has("muteLobbyMusicUnfocused"))  muteLobbyMusicUnfocused  = jo["muteLobbyMusicUnfocused"].asBoolean
            if (jo.has("muteAmbienceDuringMedia")) muteAmbienceDuringMedia = jo["muteAmbienceDuringMedia"].asBoolean
        }

        // Set even when neither old file exists, so the import is attempted at most once per saved
        // config.
        migratedFromSplitConfigs = true
        save()
    }

    // One-shot: rewrite lobbyWidgets through the shared WidgetMigration.lobby path, taking the legacy
    // media widget visibility and whether spark is installed into account. No-op after
    // `widgetsMigrated` is set.
    private fun migrateWidgets() {
        if (widgetsMigrated) return
        lobbyWidgets = WidgetMigration.lobby(
            lobbyWidgets,
            lobbyMediaWidget,
            SparkCompat.installed,
        )
        // The flag is flipped after the rewrite and saved together with it, so the rewrite is
        // never applied twice to an already migrated string.
        widgetsMigrated = true
        save()
    }
}
