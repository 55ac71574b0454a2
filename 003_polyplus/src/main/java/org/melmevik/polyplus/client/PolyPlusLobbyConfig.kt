/*
 * Holds the lobby's menu settings as a singleton OneConfig config stored in polyplus-lobby.json.
 * Its init block runs preload, then a one-time migration of lobby options from two older files. It
 * then hides the music controls when music is off or set to Minecraft. Last, it seeds the music
 * volume from OneClient's ambience settings. Boolean flags record whether the one-time steps have
 * finished, so later launches skip them.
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
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyReveal
import org.melmevik.polyplus.client.lobby.LobbyTime

public object PolyPlusLobbyConfig : Config("polyplus-lobby.json", "Lobby (OneClient)", Config.Category.OTHER) {

    @Transient
    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * Set by migrateFromSplitConfigs after both old files have been read and then saved, so the
     * migration is not repeated on later launches.
     */
    @Include
    @JvmStatic
    public var migratedFromSplitConfigs: Boolean = false

    // Persisted Server List list/card mode across launches.
    @Include
    @JvmStatic
    public var serverListView: Boolean = false

    // Whether the first-run tour has been completed or dismissed.
    @Include
    @JvmStatic
    public var tourSeen: Boolean = false

    @Dropdown(
        title = "Lobby Reveal",
        description = "Choose how the lobby scene appears when the menu opens.",
        options = ["Random", "Wave", "Focus pull", "First light"],
    )
    @JvmStatic
    public var lobbyReveal: LobbyReveal = LobbyReveal.RANDOM

    @Dropdown(
        title = "Lobby Time",
        description = "Choose the time of day in the lobby scene.",
        options = ["As captured", "Match theme", "Real time", "Day", "Sunset", "Night"],
    )
    @JvmStatic
    public var lobbyTime: LobbyTime = LobbyTime.CAPTURED

    @Dropdown(
        title = "Lobby Music",
        description = "Choose the music that plays in the lobby.",
        options = ["Match scene", "Day", "Night", "Sunset", "Aurora", "Home", "Cave", "Nether", "The End", "Minecraft music", "Off"],
    )
    @JvmStatic
    public var lobbyMusic: LobbyMusic = LobbyMusic.MATCH_SCENE

    @Slider(
        title = "Lobby Music Volume",
        description = "How loud the lobby music plays, in percent.",
        min = 0f,
        max = 100f,
        step = 5f,
    )
    @JvmStatic
    public var lobbyMusicVolume: Float = 100f

    // Whether `lobbyMusicVolume` has been seeded from OneClient's ambience volume yet.
    // If OneClient's ambience is off, the volume just defaults to 0 via `inheritMusicVolume`,
    // and the user can set it back up manually. The control is only hidden for
    // `LobbyMusic.OFF`/`MINECRAFT`.
    @Include
    @JvmStatic
    public var lobbyMusicVolumeInherited: Boolean = false

    @Switch(
        title = "Mute When Unfocused",
        description = "Fade out the lobby music while the game window isn't focused.",
    )
    @JvmStatic
    public var muteLobbyMusicUnfocused: Boolean = false

    @Switch(
        title = "Quit Without Confirmation",
        description = "Close the game as soon as you press Quit in the lobby, without asking first.",
    )
    @JvmStatic
    public var quitWithoutConfirmation: Boolean = false

    /**
     * Sets `lobbyMusicVolume` to OneClient's UI ambience volume, or to 0 if UI ambience
     * is turned off. Does nothing once the volume has been inherited.
     */
    public fun inheritMusicVolume() {
        if (lobbyMusicVolumeInherited) return
        // OneClient's config tree may not be available yet; just retry next time rather than
        // permanently marking this inherited off a missing source config.
        if (OneConfigConfig.tree == null) return
        lobbyMusicVolume = if (OneConfigConfig.enableUIAmbience) {
            // Clamps to the slider's 0–100 range, so an ambience volume of 130 becomes 100.
            OneConfigConfig.uiAmbienceVolume.coerceIn(0f, 100f)
        } else {
            0f
        }
        // Set only after a value is actually written, so an early return on a null tree leaves the
        // flag false and a later call retries.
        lobbyMusicVolumeInherited = true
        save()
    }

    init {
        // Runs before the one-time steps because they decide whether to act by reading
        // migratedFromSplitConfigs and lobbyMusicVolumeInherited.
        preload()
        migrateFromSplitConfigs()

        // The predicate is re-evaluated against the current lobbyMusic. For example, choosing
        // "Off" hides the slider and choosing "Day" shows it again.
        hideIf("lobbyMusicVolume") { lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT }
        hideIf("muteLobbyMusicUnfocused") { lobbyMusic == LobbyMusic.OFF || lobbyMusic == LobbyMusic.MINECRAFT }
        // Runs after migration, so a lobbyMusicVolumeInherited value loaded from the older files
        // is already in place when this is called.
        inheritMusicVolume()
    }

    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return
        // Reads the "lobby" section of polyplus.json first and then that of
        // polyplus-mainmenu.json, feeding each through loadFrom.
        loadPolyPlusOptions("polyplus.json", "lobby", LOGGER, ::loadFrom)
        loadPolyPlusOptions("polyplus-mainmenu.json", "lobby", LOGGER, ::loadFrom)
        // Set whether or not either old file supplied anything, so missing files are not looked
        // for again.
        migratedFromSplitConfigs = true
        save()
    }
}
