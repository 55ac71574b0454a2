/*
 * Stores the lobby menu settings in polyplus-lobby.json as a single OneConfig config object. Most
 * fields are options shown in the menu. Fields marked only with @Include hold internal state, such
 * as one-time migration flags and widget layout strings. On first use, init loads the saved values
 * and then runs each one-time step in a fixed order. Each step checks its own saved flag, sets the
 * flag and calls save(). Init then gives the scene capture limit to LobbySceneStore and sets rules
 * that hide options which only matter in some cases.
 */
package org.melmevik.polyplus.client

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.gui.widgets.ClockFormat
import org.melmevik.polyplus.client.gui.widgets.WidgetMigration
import org.melmevik.polyplus.client.lobby.LobbyCaptureFrequency
import org.melmevik.polyplus.client.lobby.LobbyCaptureView
import org.melmevik.polyplus.client.lobby.LobbyEffects
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyReveal
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.LobbyTime
import org.melmevik.polyplus.client.media.SystemMedia
import org.melmevik.polyplus.compat.SparkCompat
import kotlin.math.roundToInt

object PolyPlusLobbyConfig : Config(
    "polyplus-lobby.json",
    "Lobby (OneClient)",
    Category.OTHER,
) {
    @Transient
    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * Once this is true, migrateFromSplitConfigs never reads polyplus.json or
     * polyplus-mainmenu.json again.
     */
    @Include
    @JvmStatic
    var migratedFromSplitConfigs: Boolean = false

    @Include
    @JvmStatic
    var serverListView: Boolean = false

    @Include
    @JvmStatic
    var tourSeen: Boolean = false

    @Include
    @JvmStatic
    var playSource: String = "Multiplayer"

    @Dropdown(
        title = "Lobby Reveal",
        description = "Choose how the lobby scene appears when the menu opens.",
        options = ["Random", "Wave", "Focus pull", "First light"],
    )
    @JvmStatic
    var lobbyReveal: LobbyReveal = LobbyReveal.RANDOM

    @Dropdown(
        title = "Lobby Time",
        description = "Choose the time of day in the lobby scene.",
        options = ["As captured", "Match theme", "Real time", "Day", "Sunset", "Night"],
    )
    @JvmStatic
    var lobbyTime: LobbyTime = LobbyTime.CAPTURED

    @Switch(title = "Vignette", description = "Darken the edges of the lobby background.")
    @JvmStatic
    var lobbyVignette: Boolean = true

    @Dropdown(
        title = "Lobby Effects",
        description = "Turn these down if the lobby lags. Auto uses Reduced on weaker graphics cards.",
        options = ["Auto", "Full", "Reduced", "Off"],
    )
    @JvmStatic
    var lobbyEffects: LobbyEffects = LobbyEffects.AUTO

    @Dropdown(
        title = "Lobby Music",
        description = "Choose the music that plays in the lobby.",
        options = ["Match scene", "Day", "Night", "Sunset", "Aurora", "Home", "Cave", "Nether", "The End", "Minecraft music", "Off"],
    )
    @JvmStatic
    var lobbyMusic: LobbyMusic = LobbyMusic.MATCH_SCENE

    @Slider(
        title = "Lobby Music Volume",
        description = "How loud the lobby music plays, in percent.",
        min = 0f,
        max = 100f,
        step = 5f,
    )
    /**
     * The default of 100 rarely lasts, because inheritMusicVolume overwrites it once with
     * OneConfig's ambience volume. That value is clamped to 0–100 but does not have to be a
     * multiple of the slider step.
     */
    @JvmStatic
    var lobbyMusicVolume: Float = 100f

    /**
     * Set by inheritMusicVolume only after it has read OneConfig's settings, so it blocks any
     * later overwrite of a volume the user chose.
     */
    @Include
    @JvmStatic
    var lobbyMusicVolumeInherited: Boolean = false

    @Switch(
        title = "Mute Lobby Music",
        description = "Silence the lobby music and OneConfig's ambience without changing your track or volume.",
    )
    @JvmStatic
    var lobbyMusicMuted: Boolean = false

    @Switch(
        title = "Mute When Unfocused",
        description = "Fade out the lobby music while the game window isn't focused.",
    )
    @JvmStatic
    var muteLobbyMusicUnfocused: Boolean = false

    @Switch(
        title = "Mute During Media",
        description = "Fade out the lobby music and OneConfig's ambience while music or a video plays on your computer.",
    )
    @JvmStatic
    var muteAmbienceDuringMedia: Boolean = true

    @Switch(
        title = "Quit Without Asking",
        description = "Close the game as soon as you press the X button in the lobby, without asking first.",
        subcategory = "Quit Button",
    )
    @JvmStatic
    var quitWithoutConfirmation: Boolean = false

    @Switch(
        title = "Click Twice to Quit",
        description = "Press the X button twice to close the game, with no popup.",
        subcategory = "Quit Button",
    )
    @JvmStatic
    var quitClickTwice: Boolean = false

    @Include
    @JvmStatic
    var lobbyMediaWidget: Boolean = true

    @Include
    @JvmStatic
    var lobbyMediaWidgetSize: LobbyMediaSize = LobbyMediaSize.COMPACT

    /**
     * This string is rewritten by WidgetMigration.lobby and WidgetMigration.withoutPerformance
     * during the one-time steps in init.
     */
    @Include
    @JvmStatic
    var lobbyWidgets: String = ""

    /**
     * An empty order is the only case in which hidePerformanceWidgetByDefault removes the
     * performance widget from lobbyWidgets.
     */
    @Include
    @JvmStatic
    var lobbyWidgetOrder: String = ""

    @Include
    @JvmStatic
    var widgetsMigrated: Boolean = false

    @Include
    @JvmStatic
    var performanceWidgetDefaultApplied: Boolean = false

    @Dropdown(
        title = "Clock Format",
        description = "Show the clock widget in 12-hour or 24-hour time. Automatic uses your system's region format.",
        options = ["Automatic", "12-hour", "24-hour"],
    )
    @JvmStatic
    var clockFormat: ClockFormat = ClockFormat.AUTOMATIC

    @Dropdown(
        title = "Scene Capture",
        description = "How often the lobby saves scenes while you play. You can still capture a spot by hand.",
        options = ["Often", "Normal", "Rarely", "Off"],
    )
    @JvmStatic
    var lobbyCaptureFrequency: LobbyCaptureFrequency = LobbyCaptureFrequency.NORMAL

    @Dropdown(
        title = "Scene View",
        description = "Use the best view around you, or a random good one.",
        options = ["Best", "Random"],
    )
    @JvmStatic
    var lobbyCaptureView: LobbyCaptureView = LobbyCaptureView.BEST

    @Slider(
        title = "Automatic Scene Limit",
        description = "How many automatic captures to keep. 0 keeps them all. Favourites are never removed.",
        min = 0f,
        max = 100f,
        step = 5f,
    )
    /**
     * The slider stores a Float, but LobbySceneStore takes an Int, so init and the callback round
     * it. For example, 35f becomes 35. A value of 0 is passed through as 0.
     */
    @JvmStatic
    var sceneCaptureLimit: Float = 0f

    init {
        // preload() must come first so the saved migration flags are read before the steps below
        // check them. Without it, every flag would still be false and each migration would run
        // again and overwrite the saved values.
        preload()
        // Runs before migrateWidgets, so anything copied from the old files is in place when
        // widget migration reads lobbyWidgets and lobbyMediaWidget.
        migrateFromSplitConfigs()
        migrateWidgets()
        hidePerformanceWidgetByDefault()
        // The callback below only runs when the slider changes, so the saved limit has to be
        // passed to LobbySceneStore once here at startup.
        LobbySceneStore.captureLimit = sceneCaptureLimit.roundToInt()
        addCallback("sceneCaptureLimit") {
            LobbySceneStore.captureLimit = sceneCaptureLimit.roundToInt()
        }

        // The volume slider and the unfocused mute switch are hidden in exactly two cases: lobby
        // music is Off, or it is set to Minecraft music.
        hideIf("lobbyMusicVolume") {
            lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT
        }
        hideIf("muteLobbyMusicUnfocused") {
            lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT
        }
        // The double-click option is hidden whenever Quit Without Asking is on.
        hideIf("quitClickTwice") { quitWithoutConfirmation }
        // Hidden on systems where SystemMedia reports no support.
        hideIf("muteAmbienceDuringMedia") { !SystemMedia.supported() }

        // Runs last in init. If OneConfig's config is not loaded yet, it returns without doing
        // anything. Because it is public, it can be called again later to finish the job.
        inheritMusicVolume()
    }

    // One-time: start the volume slider at OneConfig's ambience volume (0 if its
    // ambience is off). Once done, the value is saved and never recalculated.
    fun inheritMusicVolume() {
        if (lobbyMusicVolumeInherited) return
        // OneConfig's own config may not be loaded yet; skip until it is.
        val config: OneConfigConfig? = OneConfigConfig.INSTANCE
        if (config?.tree == null) return
        // For example, with ambience on at 140, the volume becomes 100. With ambience off, it
        // becomes 0 whatever the stored volume is.
        lobbyMusicVolume =
            if (OneConfigConfig.enableUIAmbience) OneConfigConfig.uiAmbienceVolume.coerceIn(0f, 100f) else 0f
        // The flag is set and saved only after a successful read, so every later call stops at the
        // first check.
        lobbyMusicVolumeInherited = true
        save()
    }

    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return
        // Both old files are read in this order, each from its "lobby" section, and passed to
        // applyPolyPlusOptions. The flag is then set once both calls return.
        loadPolyPlusOptions("polyplus.json", "lobby", LOGGER, this::loadFrom)
        loadPolyPlusOptions("polyplus-mainmenu.json", "lobby", LOGGER, this::loadFrom)
        migratedFromSplitConfigs = true
        save()
    }

    private fun migrateWidgets() {
        if (widgetsMigrated) return
        // Builds the new widget string from the current lobbyWidgets value and the
        // lobbyMediaWidget switch.
        lobbyWidgets = WidgetMigration.lobby(lobbyWidgets, lobbyMediaWidget, SparkCompat.installed)
        widgetsMigrated = true
        save()
    }

    private fun hidePerformanceWidgetByDefault() {
        if (performanceWidgetDefaultApplied) return
        // When an order is already saved, lobbyWidgets is left as it is. The flag is still set, so
        // this check never runs again.
        if (lobbyWidgetOrder.isEmpty()) lobbyWidgets = WidgetMigration.withoutPerformance(lobbyWidgets)
        performanceWidgetDefaultApplied = true
        save()
    }
}
