package org.melmevik.polyplus.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Keybind
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.polyplus.BackendUrl
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.soundboard.SoundboardKeybind
import org.melmevik.polyplus.client.ping.PingInput

/**
 * The client's general settings, saved to polyplus.json. The URLs name the outside services the
 * client reads; each can be pointed elsewhere, such as at a service on this machine.
 */
object PolyPlusConfig : Config(
    "polyplus.json",
    "Gala Client",
    Config.Category.OTHER,
) {
    @JvmStatic
    @Switch(
        title = "Problem Mod Warnings",
        description = "Warns when an installed mod is known to cause problems.",
        subcategory = "Health",
    )
    var badModWarnings = true

    /** Read by StartupTimeNotice. */
    @JvmStatic
    @Switch(
        title = "Startup Time Notification",
        description = "Says how long the game took to load once it has.",
        subcategory = "Health",
    )
    var startupTimeNotification = true

    /** Opt-in: frame-time statistics (PerfTelemetry) and one AFK profile (AfkProfiler) go to the backend. */
    @JvmStatic
    @Switch(
        title = "Performance Telemetry",
        description = "Sends frame-time statistics and one profile taken while you are AFK, to help improve performance.",
        subcategory = "Health",
    )
    var performanceTelemetry = false

    @JvmStatic
    @Switch(
        title = "Mute Narrator While Muted",
        description = "The narrator stays silent while the master or voice volume is at zero.",
        subcategory = "Accessibility",
    )
    var disableNarratorWhileMuted = false

    /** Whether OneConfig's sidebar lists the OneClient section (PolyPlusOneConfigIntegration's pages). */
    @JvmStatic
    @Switch(title = "OneClient Section", description = "Lists the OneClient pages in OneConfig's sidebar.", subcategory = "Layout")
    var oneConfigSection = true

    /** Whether selecting a resource pack made for another game version asks first (read by PackSession). */
    @JvmStatic @Include
    var packVersionWarnings = true

    /** Comma-separated ids of installed mods whose warning the player has already seen. */
    @JvmStatic @Include
    var ignoredBadMods = ""

    /** The backend (sign-in, account and social API), read by PolyAuthorization and its callers; the polyplus.api.url setting, when given, points it elsewhere (e.g. at LocalBackend) over the saved value. */
    @JvmStatic @Include
    var apiUrl: String = System.getProperty("polyplus.api.url", BackendUrl.PRODUCTION)
        get() = System.getProperty("polyplus.api.url") ?: field

    /** The versions of the terms and the privacy policy the player accepted; empty until then. */
    @JvmStatic @Include
    var acceptedTermsVersion = ""

    @JvmStatic @Include
    var acceptedPrivacyVersion = ""

    /** The service status page, read by StatusPage. */
    @JvmStatic @Include
    var statusPageUrl = "https://status.example"

    /** The news blog, whose feed NewsFeed reads. */
    @JvmStatic @Include
    var newsUrl = "https://news.example"

    /** The mod list data service, read by BadMods. */
    @JvmStatic @Include
    var modListsUrl = "https://data-v2.modlists.example"

    /** Modrinth's API, asked by BadMods about installed mods. */
    @JvmStatic @Include
    var modrinthApiUrl = "https://api.modrinth.com/v2"

    /** Pylon's raw mouse input as the player last set it; null leaves Pylon's own setting. */
    @JvmStatic @Include
    var pylonRawInput: Boolean? = null

    /** Whether the branded startup overlay shows while the game loads (ScreenPart.LOADING). */
    @JvmStatic @Include
    var brandedStartup = true

    /** The player answered the lobby's startup offer of the vanilla look (MainMenuReplacement); it isn't offered again. */
    @JvmStatic @Include
    var vanillaOfferDismissed = false

    /** The player finished the onboarding flow; its choices below are then final. */
    @JvmStatic @Include
    var onboardingCompleted = false

    /** The onboarding's Mods step and Motion blur step were answered, and its mod guides seen (OnboardingFeatures' needs… checks). */
    @JvmStatic @Include
    var onboardingModSettingsChosen = false

    @JvmStatic @Include
    var onboardingMotionBlurChosen = false

    @JvmStatic @Include
    var onboardingGuidesSeen = false

    /** The theme mode the player chose in onboarding or with the main menu's theme toggle: light or dark. */
    @JvmStatic @Include
    var onboardingThemeLight = false

    fun setOnboardingLightTheme(light: Boolean) {
        onboardingThemeLight = light
    }

    /** The onboarding Sprint step: toggle sprint on or off (applied to PolySprint). */
    @JvmStatic @Include
    var onboardingToggleSprint = false

    /** The onboarding Motion blur step: on or off, and PolyBlur's mode (applied to PolyBlur). */
    @JvmStatic @Include
    var onboardingMotionBlur = false

    @JvmStatic @Include
    var onboardingMotionBlurMode = 0

    /** Other mods' options chosen in onboarding and not yet written: config id to option id to value. */
    @JvmStatic @Include
    var onboardingPendingModOptions: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()

    /** Which of OnboardingTickHandler's one-time steps are done. */
    @JvmStatic @Include
    var onboardingFeaturesApplied = false

    @JvmStatic @Include
    var onboardingSprintApplied = false

    @JvmStatic @Include
    var onboardingPolyBlurApplied = false

    @JvmStatic @Include
    var animatiumItemPositionReset = false

    @JvmStatic @Include
    var itemPhysicDefaultApplied = false

    /** Party voice (PartyVoice, PartyVoiceSettings, PartyAudio, the soundboard): on or off, the one-time notice, auto-join. */
    @JvmStatic @Include
    var voiceEnabled = true

    @JvmStatic @Include
    var voiceNoticeAccepted = false

    @JvmStatic @Include
    var voiceAutoJoin = true

    /** Peer-to-peer voice and scene transfer go through EOS relays, hiding this client's IP. */
    @JvmStatic @Include
    var voiceHideIp = false

    /** Devices by name; empty is the system default. */
    @JvmStatic @Include
    var voiceInputDevice = ""

    @JvmStatic @Include
    var voiceOutputDevice = ""

    /** Use Java Sound for the microphone and speaker instead of OpenAL. */
    @JvmStatic @Include
    var voiceJavaSound = false

    /** Percent, 100 = unchanged. */
    @JvmStatic @Include
    var voiceInputVolume = 100f

    @JvmStatic @Include
    var voiceOutputVolume = 100f

    @JvmStatic @Include
    var voiceInputMode = org.melmevik.polyplus.client.party.VoiceInputMode.VOICE_ACTIVITY

    /** Blocks within which proximity voice fades (16..128). */
    @JvmStatic @Include
    var voiceProximityRange = 48f

    /** Voice-activity threshold, 0..100 on PartyVoiceSettings' decibel scale. */
    @JvmStatic @Include
    var voiceActivityThreshold = 50f

    @JvmStatic @Include
    var voiceAutoSensitivity = true

    @JvmStatic @Include
    var voiceSensitivityMigrated = false

    @JvmStatic @Include
    var voiceNoiseSuppression = true

    @JvmStatic @Include
    var voiceNoiseStrength = 50f

    @JvmStatic @Include
    var voiceEchoCancellation = true

    /** Say who joins and leaves voice. */
    @JvmStatic @Include
    var voiceAnnounceJoins = true

    /** Per-member voice volumes ("uuid=scale,...") and mutes ("uuid,..."). */
    @JvmStatic @Include
    var voiceMemberVolumes = ""

    @JvmStatic @Include
    var voiceMemberMutes = ""

    /** Soundboard: others' sounds, our own sounds as sent, what we hear of our own, in percent. */
    @JvmStatic @Include
    var voiceSoundboardOthers = 100f

    @JvmStatic @Include
    var voiceSoundboardVolume = 100f

    @JvmStatic @Include
    var voiceSoundboardMonitor = 50f

    /** Soundboard per-member volumes and mutes, per-sound volumes and favourites, encoded as the voice ones. */
    @JvmStatic @Include
    var voiceSoundMemberVolumes = ""

    @JvmStatic @Include
    var voiceSoundMemberMutes = ""

    @JvmStatic @Include
    var voiceSoundVolumes = ""

    @JvmStatic @Include
    var voiceSoundFavorites = ""

    /** The party ping bind (PingInput): tap to ping, hold for the wheel; the middle mouse button, shared with pick block. */
    @JvmStatic @Keybind(title = "Ping")
    var pingKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(2), 0)

    /** The optional emote wheel bind (EmoteWheelKeybind): hold to open the wheel; unbound until the player sets one. */
    @JvmStatic @Keybind(title = "Emote Wheel")
    var emoteWheelKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    /** The duo emote binds (DuoEmoteHud names them on its card; DuoEmotes.onAcceptKey/onDeclineKey/onStopKey answer them); unbound until the player sets them. */
    @JvmStatic @Keybind(title = "Accept Duo Emote")
    var acceptDuoEmoteKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    @JvmStatic @Keybind(title = "Decline Duo Emote")
    var declineDuoEmoteKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    @JvmStatic @Keybind(title = "Stop Emote")
    var stopEmoteKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    /** Push to talk and push to mute (PartyVoice, in those input modes) and the soundboard wheel (SoundboardKeybind): held, unbound until the player sets them. */
    @JvmStatic @Keybind(title = "Push to Talk")
    var voicePushToTalkKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    @JvmStatic @Keybind(title = "Push to Mute")
    var voicePushToMuteKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    @JvmStatic @Keybind(title = "Soundboard")
    var voiceSoundboardKeybind = org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind(intArrayOf(), intArrayOf(), 0)

    init {
        preload()
        // OneConfig tells each bind's handler when its chord is pressed and let go.
        KeybindManager.registerConfigKeybind("Ping", pingKeybind) { PingInput.onKeybindState(it) }
        KeybindManager.registerConfigKeybind("Emote Wheel", emoteWheelKeybind) { EmoteWheelKeybind.onKeybindState(it) }
        KeybindManager.registerConfigKeybind("Accept Duo Emote", acceptDuoEmoteKeybind) { DuoEmotes.onAcceptKey(it) }
        KeybindManager.registerConfigKeybind("Decline Duo Emote", declineDuoEmoteKeybind) { DuoEmotes.onDeclineKey(it) }
        KeybindManager.registerConfigKeybind("Stop Emote", stopEmoteKeybind) { DuoEmotes.onStopKey(it) }
        KeybindManager.registerConfigKeybind("Push to Talk", voicePushToTalkKeybind) { PartyVoice.onPushToTalk(it) }
        KeybindManager.registerConfigKeybind("Push to Mute", voicePushToMuteKeybind) { PartyVoice.onPushToMute(it) }
        KeybindManager.registerConfigKeybind("Soundboard", voiceSoundboardKeybind) { SoundboardKeybind.onKeybindState(it) }
    }
}
