/*
 * Runs party voice chat as one shared object. It joins and leaves voice for the current party,
 * owns the microphone capture, decides frame by frame whether to transmit, and chooses between the
 * RTC and peer-to-peer transports. tick() is the periodic driver: it follows party changes,
 * auto-joins, switches transport when the wanted one differs from the live one, and rebuilds
 * per-peer gain and pan in mixPeers. Capture frames arrive through onFrame under suppressorLock,
 * with captureToken letting frames from a closed stream be dropped. State lives in volatile
 * fields, and every visible change goes through publish(), which emits a new Ui snapshot only when
 * a shown value differs.
 */
package org.melmevik.polyplus.client.party

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosRtcSupport
import org.melmevik.polyplus.client.network.http.responses.MemberVoice
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.network.p2p.EosStatus
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.soundboard.Soundboard
import org.melmevik.polyplus.client.party.soundboard.SoundboardStream
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SocialOverlay

/**
 * The voice conductor: owns the microphone, the VAD, push-to-talk, and which transport is live.
 *
 * A single [PeerMix] map per peer feeds both transports, so the proximity and personal-volume
 * math appears exactly once.
 */
object PartyVoice {
    /**
     * An immutable snapshot for the interface. publish compares each field against the previous
     * snapshot, so a new field here must also join that comparison, or changes to it will not be
     * emitted.
     */
    data class Ui(
        val inVoice: Boolean = false,
        val transport: VoiceTransport? = null,
        val muted: Boolean = false,
        val deafened: Boolean = false,
        val micBlocked: Boolean = false,
        val micSilent: Boolean = false,
        val blockedNotice: String? = null,
        val talking: Boolean = false,
        val speaking: Set<String> = emptySet(),
        val noticeOpen: Boolean = false,
        val micTest: Boolean = false,
        val micTestFailed: Boolean = false,
        /** Whether a soundboard sound would actually send right now. */
        val soundsReady: Boolean = false,
    )

    internal val LOGGER: Logger = LogManager.getLogger()

    /**
     * Written only by publish. Collectors read it through ui.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Live microphone level for the meter. */
    private val _inputLevel = MutableStateFlow(0f)
    /**
     * Updated by reportLevel once every LEVEL_EVERY_FRAMES frames, and reset to zero by
     * stopCapture.
     */
    val inputLevel: StateFlow<Float> = _inputLevel.asStateFlow()

    @Volatile private var inVoice = false
    @Volatile private var muted = false
    @Volatile private var deafened = false
    @Volatile private var micBlocked = false
    /**
     * Set by onPushToTalk and read only when the input mode is PUSH_TO_TALK.
     */
    @Volatile private var pttHeld = false
    /** Push-to-mute is held: the opposite of push-to-talk, gate open until this goes true. */
    @Volatile private var ptmHeld = false
    /** Controller push-to-talk is held: a gamepad counterpart to [pttHeld]. */
    @Volatile private var controllerPttHeld = false
    /** When RTC last failed, so it is retried after a cooldown. */
    @Volatile private var rtcFailedAt = 0L
    /** RTC has failed outright this session (Linux), so stop offering it until relaunch. */
    @Volatile internal var rtcSessionFailed = false

    /** Has the Linux RTC probe run, so it runs once rather than every tick. */
    @Volatile private var linuxRtcChecked = false
    /** The Linux startup probe's verdict: true only on Linux where RTC demonstrably works. */
    @Volatile internal var linuxRtcReady = false

    /** The transport we are currently joined over. */
    @Volatile private var active: VoiceTransport? = null
    /**
     * Whether the latest captured frame was transmitted. onFrame sets it on every frame; leave and
     * onCaptureFailed clear it.
     */
    @Volatile private var talking = false
    /** The backend force-muted us. */
    @Volatile private var selfHardMuted = false

    /**
     * Set by join while the voice notice is still unaccepted. It is cleared by acceptNotice,
     * dismissNotice, or tick when the party goes away.
     */
    @Volatile private var noticeOpen = false
    /** A standalone mic test is running, with or without a party. */
    @Volatile private var micTest = false
    /** The last mic test failed (the mic gave nothing); cleared when the test is toggled again. */
    @Volatile private var micTestFailed = false

    /**
     * Non-null while a microphone stream is open. startCapture returns early while it is set, so
     * reopening must go through stopCapture first.
     */
    @Volatile private var capture: VoiceStream? = null
    /**
     * The time of the last voiced frame. The gate counts as loud for VAD_HANGOVER_MS after it: a
     * frame 300 ms later is still loud, one 400 ms later is not.
     */
    @Volatile private var lastLoud = 0L
    /** When the mic started sending only zeros, for the macOS permission hint. */
    @Volatile private var silentSince = 0L
    /** Set once real audio arrives; the silence check stops after that. */
    @Volatile private var micHeard = false
    /** The microphone is open but has sent only silence; voice keeps running regardless. */
    @Volatile private var micSilent = false
    /** The noise suppressor, built once a denoising feature first wants it. Null otherwise. */
    @Volatile private var suppressor: NoiseSuppressor? = null
    /**
     * Guards suppressor, captureToken and the level fields. It also wraps every onFrame call, so a
     * frame and stopCapture never overlap.
     */
    private val suppressorLock = Any()
    /** Bumped on every capture open and close, so a frame straggling in from a closed mic is dropped. */
    @Volatile private var captureToken = 0
    /** The local soundboard pump has been started for the process (its scheduler is permanent). */
    @Volatile private var soundClockStarted = false

    /**
     * Zeros sent to the mesh in place of a real frame whenever this client is not transmitting.
     */
    private val silence = ShortArray(960)

    /** The loudest mic frame since the last level tick, for the meter. */
    private var levelPeak = 0f
    /**
     * Frames counted since the level was last published; it is reset together with levelPeak.
     */
    private var levelFrames = 0

    /**
     * Player ids the live transport reports as speaking, rebuilt every tick by mixPeers.
     * selfSpeakingWith compares this set by identity.
     */
    private var speakingPlayers: Set<String> = emptySet()
    /**
     * The party id that auto-join was last evaluated for. Auto-join therefore runs once per party
     * rather than every tick, and a manual leave in the same party is not undone by the next tick.
     */
    private var autoJoinedParty: String? = null
    /**
     * The party whose voice we joined. tick leaves voice when the current party id differs from
     * it.
     */
    private var voicePartyId: String? = null

    /**
     * The application hosting us, read from the parent process: its `.app` bundle name, else the
     * command's file name. Null when it can't be read, is blank, or is a bare java launcher.
     */
    private val launcher: String? by lazy {
        // Any exception while reading the parent process turns into null through getOrNull.
        runCatching {
            val parent = ProcessHandle.current().parent().orElse(null) ?: return@runCatching null
            val command = parent.info().command().orElse(null) ?: return@runCatching null
            // For a command such as /Applications/Foo.app/Contents/MacOS/run, the first match
            // gives "Foo".
            val bundle = Regex("([^/]+)\\.app/").find(command)?.groupValues?.get(1)
            // Without a bundle, the last segment after either separator is used, so
            // C:\Games\run.exe gives "run.exe". A result beginning with "java", such as
            // "javaw.exe", is then discarded by takeIf.
            bundle ?: command.substringAfterLast('/').substringAfterLast('\\')
        }.getOrNull()?.takeIf { it.isNotBlank() && !it.startsWith("java", ignoreCase = true) }
    }

    /** The last `MemberState.voice` block, rebuilt only when an input to it changes. */
    private var voiceCache: MemberVoice = MemberVoice()
    /**
     * The rtcCapable and peer-to-peer readiness values the cache was built from. MemberVoice holds
     * only the resulting list, so these are kept to detect a change.
     */
    private var voiceCacheRtc = false
    private var voiceCacheP2p = false

    /** The self-inclusive speaking set, rebuilt only when the talker set it merges into changes. */
    private var selfSpeakingBase: Set<String>? = null
    /**
     * Together with selfSpeakingBase, these let selfSpeakingWith hand back the same merged set
     * until either input changes.
     */
    private var selfSpeakingId: String? = null
    private var selfSpeaking: Set<String> = emptySet()

    /** The notice text, rebuilt only when a mic flag flips, so identity is stable between changes. */
    private var noticeKey = -1
    /**
     * The blockedNotice text cached for the current noticeKey.
     */
    private var noticeText: String? = null

    /**
     * Returns silently without a party or where voice isn't available (disabled, or the native
     * client unsupported here). Before the notice is accepted, it only opens the notice;
     * acceptNotice then calls join again. The transport itself is chosen by the next tick, not here.
     */
    fun join() {
        val party = PartyRepository.party.value ?: return
        if (!PartyVoiceSettings.voiceAvailable()) return
        if (!PolyPlusConfig.voiceNoticeAccepted) {
            noticeOpen = true
            publish()
            return
        }
        if (inVoice) return

        LOGGER.info("Joining party voice for party {}", party.id)
        startSoundClock()
        inVoice = true
        voicePartyId = party.id
        // Clearing micBlocked makes a fresh join try the microphone again.
        micBlocked = false
        // If the mic cannot open, startCapture calls onCaptureFailed. Because inVoice is already
        // true, that call degrades to listen-only instead of giving up, so inVoice must be set
        // before this line.
        startCapture()
        publish()
    }

    /**
     * Acceptance is saved before join runs, so join passes the notice check and actually enters
     * voice.
     */
    fun acceptNotice() {
        PolyPlusConfig.voiceNoticeAccepted = true
        PolyPlusConfig.save()
        noticeOpen = false
        join()
    }

    fun dismissNotice() {
        noticeOpen = false
        publish()
    }

    /**
     * Teardown order: transport first, then capture (kept when a mic test still uses it), then
     * soundboard, link and announcer state. talking and speakingPlayers are cleared so the
     * published snapshot shows nobody speaking.
     */
    fun leave() {
        if (!inVoice) return
        inVoice = false
        stopTransport()
        if (!micTest) stopCapture()
        Soundboard.onVoiceStopped()
        SoundboardStream.reset()
        VoiceLinks.reset()
        VoiceAnnouncer.reset()
        talking = false
        speakingPlayers = emptySet()
        publish()
    }

    /**
     * The new state goes out over the mesh right away, and mixPeers resends it every tick while on
     * peer-to-peer. onFrame reads muted directly, so transmission stops on the next frame.
     */
    fun toggleMute() {
        muted = !muted
        PartyMesh.sendState(muted, deafened)
        publish()
    }

    fun toggleDeafen() {
        deafened = !deafened
        PartyMesh.sendState(muted, deafened)
        publish()
    }

    /** Mute/unmute from a keybind, with a notification confirming which way it went. */
    fun onToggleMuteKey() {
        if (!inVoice) return
        toggleMute()
        // muted is read after the toggle, so the message names the new state.
        notifyKey(if (muted) "Muted" else "Unmuted")
    }

    /** Deafen/undeafen from a keybind, with the same notification. */
    fun onToggleDeafenKey() {
        if (!inVoice) return
        toggleDeafen()
        notifyKey(if (deafened) "Deafened" else "Undeafened")
    }

    /**
     * The join/leave bind. Joining opens the voice notice the first time; explain before audio.
     * Confirmation only once the join actually lands, so cancelling the notice is silent.
     */
    fun onJoinLeaveKey() {
        if (inVoice) {
            leave()
            notifyKey("Left party voice")
            return
        }
        if (PartyRepository.party.value == null) return
        join()
        // join may have stopped at the notice, so the overlay opens to show it. A confirmation
        // appears only if voice actually started; with voice disabled nothing is shown.
        if (noticeOpen) SocialOverlay.open() else if (inVoice) notifyKey("Joined party voice")
    }

    /** A one-shot OneConfig toast, so a keypress that does nothing else still gives feedback. */
    private fun notifyKey(message: String) {
        // A failed toast is only logged, so the key action it follows still stands.
        runCatching {
            Notifications.builder("Party Voice", message).duration(1500f).send()
        }.onFailure { LOGGER.warn("Could not show the party voice notification", it) }
    }

    /** Re-open the microphone after the user grants permission or swaps an input. */
    fun retryMic() {
        // Works only while in voice. The stream is closed before reopening because startCapture
        // does nothing while one is open. If the mic fails again, onCaptureFailed sets micBlocked
        // back.
        if (!inVoice) return
        micBlocked = false
        stopCapture()
        startCapture()
        publish()
    }

    /**
     * Start or stop the mic test: open the microphone, with or without a party, and hear it back
     * through the local monitor.
     */
    fun setMicTest(enabled: Boolean) {
        // Returns early when micTest already equals enabled, unless enabling while micTestFailed
        // is set, so a failed test can be started again.
        if (micTest == enabled && (!enabled || !micTestFailed)) return
        micTest = enabled
        micTestFailed = false
        LocalMonitor.setHearSelf(enabled)
        if (enabled) {
            // A user-started test is permission to try again: wake a dead mic back up.
            if (inVoice && micBlocked) micBlocked = false
            startCapture()
        } else if (!inVoice) {
            stopCapture()
        }
        publish()
    }

    /** Will the soundboard actually send right now: we are in voice, the pipes are open, and we may send. */
    fun canSendSounds(): Boolean = inVoice && !deafened && !soundboardBlocked() && soundTransportReady()

    /** Is the viewer's transport able to carry a sound yet: the mesh needs a listener, RTC its data channel. */
    private fun soundTransportReady(): Boolean = when (active) {
        // The sound path needs a live transport. With none active, the else branch makes sending
        // impossible.
        VoiceTransport.P2p -> PartyMesh.hasListeners()
        VoiceTransport.Rtc -> RtcVoice.dataReady
        else -> false
    }

    /**
     * Pump the soundboard on its own 20 ms clock while in voice without an open microphone, so
     * sounds still send when no capture frames arrive to carry them.
     */
    private fun startSoundClock() {
        // Started once per process and never stopped; its thread is a daemon. It pumps only while
        // no capture is open, because onFrame pumps on every frame otherwise, so exactly one of
        // the two drives the soundboard.
        if (soundClockStarted) return
        soundClockStarted = true
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "polyplus-soundboard").apply { isDaemon = true } }
            .scheduleAtFixedRate({
                // Errors are caught inside the task because scheduleAtFixedRate suppresses all
                // later runs once a run throws.
                runCatching {
                    if (inVoice && capture == null) SoundboardStream.pump(active, canSendSounds())
                }.onFailure { LOGGER.warn("Soundboard clock failed", it) }
            }, 20, 20, TimeUnit.MILLISECONDS)
    }

    /** The backend's soundboard mute for us. */
    fun soundboardBlocked(): Boolean =
        PartyRepository.party.value?.let { PartyRepository.self(it) }?.soundboardMuted == true

    /**
     * Only the key state is stored. onFrame reads it on the next frame, so nothing is published
     * here.
     */
    fun onPushToTalk(state: Boolean) {
        pttHeld = state
    }

    fun onPushToMute(state: Boolean) {
        ptmHeld = state
    }

    fun onControllerPushToTalk(state: Boolean) {
        controllerPttHeld = state
    }

    /**
     * A voice setting changed. Echo cancellation and the hidden-IP relay are applied straight
     * away; with [restartAudio] the local monitor, the microphone and the live transport are
     * reopened as well, to pick up a changed device.
     */
    fun onSettingsChanged(restartAudio: Boolean = false) {
        // Echo cancellation runs inside the RTC session, so a live one is rebuilt with the new setting.
        if (EchoReference.enabled != PolyPlusConfig.voiceEchoCancellation) {
            EchoReference.enabled = PolyPlusConfig.voiceEchoCancellation
            // stopTransport sets active to null, so the next tick sees a difference and
            // startTransport rebuilds RTC with the new echo setting.
            if (active == VoiceTransport.Rtc) stopTransport()
            // The capabilities in our presence depend on this setting.
            PartyPresence.forceSend()
        }
        // The relay choice is applied to a live peer-to-peer session without restarting it.
        if (active == VoiceTransport.P2p) P2PSessionManager.setVoiceRelay(PolyPlusConfig.voiceHideIp)

        if (!restartAudio) return

        // Whatever the meters are holding may no longer exist.
        LocalMonitor.restart()
        // Outside voice, only a running mic test has a capture that needs reopening.
        if (!inVoice) {
            if (micTest) {
                stopCapture()
                startCapture()
            }
            return
        }
        // A blocked mic stays closed until retryMic, even on a device change.
        if (!micBlocked) {
            stopCapture()
            startCapture()
        }
        val party = PartyRepository.party.value
        // The mesh is restarted to pick up the new device. A running RTC session is kept, and only
        // its output device is reapplied.
        if (active == VoiceTransport.P2p && party != null) {
            PartyMesh.stop()
            PartyMesh.start(party.id)
        }
        // A running RTC session gets the output device applied directly.
        if (active == VoiceTransport.Rtc) {
            PolyPlusClient.SCOPE.launch { RtcVoice.applyOutputDevice(PartyVoiceSettings.outputDevice()) }
        }
    }

    /** The microphone gave nothing: degrade to listen-only, which never needs permission. */
    fun onCaptureFailed() {
        // A mic test that found no microphone says so while it runs.
        val testing = micTest
        // A failed test stops the loopback and sets micTestFailed so the interface can report it.
        if (testing) {
            LOGGER.warn("The microphone gave nothing during the mic test")
            micTest = false
            micTestFailed = true
            LocalMonitor.setHearSelf(false)
        }
        if (!inVoice) {
            // The mic test's own capture failed; stopping it is all that is left to do.
            if (testing) {
                stopCapture()
                publish()
            }
            return
        }
        // Already listen-only: there is nothing to close, so it only republishes.
        if (micBlocked) {
            publish()
            return
        }
        LOGGER.warn("The microphone gave nothing; party voice is listen-only until you retry")
        micBlocked = true
        talking = false
        // RTC transmit is switched off explicitly because no further frames will arrive to update
        // it. The transport stays up so the party can still be heard.
        RtcVoice.setTransmit(false)
        stopCapture()
        publish()
    }

    /** RTC joined: apply the chosen output device to the session. */
    fun onRtcJoined() {
        // Launched on the client scope, so this callback returns without waiting for the device
        // switch.
        PolyPlusClient.SCOPE.launch { RtcVoice.applyOutputDevice(PartyVoiceSettings.outputDevice()) }
    }

    /**
     * Whether this client can run RTC voice right now: the bridge has RTC enabled, it hasn't
     * failed within the cooldown, and on Linux the audio probe has passed.
     */
    fun rtcCapable(): Boolean {
        // With echo cancellation on, RTC needs the echo tap; a failed tap rules it out.
        if (PolyPlusConfig.voiceEchoCancellation && EchoReference.tapFailed) return false
        // The cheap flags are checked before the bridge and the clock.
        if (rtcSessionFailed) return false
        val bridge = P2PSessionManager.activeBridge
        if (bridge?.rtcEnabled != true) return false
        // After markRtcFailed, RTC stays out for RTC_RETRY_MS, the cutoff included. rtcFailedAt
        // starts at 0, so no cooldown applies before the first failure.
        if (System.currentTimeMillis() - rtcFailedAt <= RTC_RETRY_MS) return false
        // Linux also needs its probe to have passed.
        if (!EosRtcSupport.isLinux()) return true
        // The first call on Linux launches the probe and returns whatever linuxRtcReady holds at
        // that moment, false until something sets it.
        checkLinuxRtc()
        return linuxRtcReady
    }

    /** Run the Linux RTC probe once, in the background. */
    private fun checkLinuxRtc() {
        if (linuxRtcChecked) return
        // The flag is set before launching, so later calls return without starting the probe
        // again.
        linuxRtcChecked = true
        PolyPlusClient.SCOPE.launch { linuxRtcCheck() }
    }

    /**
     * Start the RTC cooldown for [rtcCapable]. A [sessionWide] failure on Linux also rules RTC out
     * through [rtcSessionFailed] until the game restarts.
     */
    private fun markRtcFailed(sessionWide: Boolean) {
        rtcFailedAt = System.currentTimeMillis()
        if (sessionWide && EosRtcSupport.isLinux()) rtcSessionFailed = true
    }

    /** The transports this client can currently run, in preference order, for the menu. */
    fun capabilities(): List<VoiceTransport> = buildList {
        // The order is the preference order: RTC first.
        if (rtcCapable()) add(VoiceTransport.Rtc)
        // Peer-to-peer needs EOS to be ready.
        if (P2PSessionManager.status.value == EosStatus.Ready) add(VoiceTransport.P2p)
    }

    /** This client's `MemberState.voice` block, cached until one of its inputs changes. See [MemberVoice]. */
    fun memberVoice(): MemberVoice {
        // rtcCapable may launch the Linux probe as a side effect. The block is rebuilt only when
        // an input differs from the cache, so the same instance is returned between changes.
        val rtc = rtcCapable()
        val p2p = P2PSessionManager.status.value == EosStatus.Ready
        // The live transport is reported only while in voice.
        val transport = if (inVoice) active else null
        val c = voiceCache
        if (c.inVoice != inVoice ||
            c.muted != muted ||
            c.deafened != deafened ||
            c.micBlocked != micBlocked ||
            c.transport != transport ||
            voiceCacheRtc != rtc ||
            voiceCacheP2p != p2p
        ) {
            val transports = buildList {
                if (rtc) add(VoiceTransport.Rtc)
                if (p2p) add(VoiceTransport.P2p)
            }
            voiceCache = MemberVoice(
                inVoice,
                muted,
                deafened,
                micBlocked,
                transports,
                transport,
            )
            voiceCacheRtc = rtc
            voiceCacheP2p = p2p
        }
        return voiceCache
    }

    private fun startCapture() {
        if (capture != null) return
        // Pick up the current echo cancellation setting before the mic opens.
        EchoReference.enabled = PolyPlusConfig.voiceEchoCancellation
        silentSince = 0L
        micHeard = false
        micSilent = false
        // A new token orphans whatever is still reading from the stream it is about to close, so a
        // late frame can never borrow a suppressor that has already been shut.
        val token = synchronized(suppressorLock) { ++captureToken }
        val mic = PartyAudio.openCapture(
            PartyVoiceSettings.inputDevice(),
            PartyVoiceSettings::inputGain,
        ) { frame, level ->
            synchronized(suppressorLock) { if (token == captureToken) onFrame(frame, level) }
        }
        // On failure, onCaptureFailed chooses between listen-only and ending a mic test.
        if (mic != null) capture = mic else onCaptureFailed()
    }

    private fun stopCapture() {
        // A frame already inside onFrame holds the lock, so the suppressor is closed only after
        // that frame finishes.
        capture?.stop()
        capture = null
        synchronized(suppressorLock) {
            // A new token makes frames from the old stream drop, so none reach the closed suppressor.
            ++captureToken
            suppressor?.close()
            suppressor = null
            levelPeak = 0f
            levelFrames = 0
            _inputLevel.value = 0f
        }
    }

    /**
     * Clean the frame in place when noise suppression is on, and report the speech probability,
     * which is all the automatic threshold needs. Both outputs come from the same analysis, so
     * the denoiser runs at most once per frame however many features want it.
     */
    private fun denoise(frame: ShortArray): Float? {
        // With neither noise suppression nor automatic sensitivity, the suppressor is freed and
        // null is returned; the return inside synchronized exits denoise itself. Otherwise the
        // suppressor is opened on first need. If none is present after that, null is returned and
        // onFrame uses the manual threshold.
        val strength = PolyPlusConfig.voiceNoiseSuppression
        val current = synchronized(suppressorLock) {
            if (!strength && !PolyPlusConfig.voiceAutoSensitivity) {
                suppressor?.close()
                suppressor = null
                return null
            }
            if (suppressor == null) suppressor = NoiseSuppressor.open()
            suppressor
        } ?: return null
        // With suppression on, the strength is scaled from a percentage, so 40 becomes 0.4. With
        // it off, only analyze runs, to get the speech probability.
        return if (strength) current.process(frame, PartyVoiceSettings.noiseStrength() / 100f) else current.analyze(frame)
    }

    /**
     * Publish the peak of every few frames rather than every frame, so the meter follows speech
     * without recomposing on each frame.
     */
    private fun reportLevel(level: Float) {
        // With LEVEL_EVERY_FRAMES at 3, levels 0.1, 0.4 and 0.2 publish 0.4 on the third frame,
        // then the peak and count reset.
        levelPeak = max(levelPeak, level)
        if (++levelFrames < LEVEL_EVERY_FRAMES) return
        _inputLevel.value = levelPeak
        levelPeak = 0f
        levelFrames = 0
    }

    private fun onFrame(frame: ShortArray, level: Float) {
        val now = System.currentTimeMillis()
        // On macOS a denied microphone delivers pure zeros. Once that has lasted SILENCE_HINT_MS
        // with the mic neither muted nor at zero gain, hint at the permission.
        if (EosRtcSupport.isMac() && !micHeard) {
            // The first non-zero level ends the check for good through micHeard. Mute or zero gain
            // resets the timer, since silence is expected then. The first silent frame starts the
            // timer, and silence lasting SILENCE_HINT_MS raises the hint. The check uses the raw
            // level passed in, not the cleaned frame.
            when {
                level != 0f -> {
                    silentSince = 0L
                    micHeard = true
                    setMicSilent(false)
                }
                muted || PartyVoiceSettings.inputGain() <= 0f -> silentSince = 0L
                silentSince == 0L -> silentSince = now
                now - silentSince >= SILENCE_HINT_MS -> setMicSilent(true)
            }
        }
        EchoReference.process(frame)
        val speech = denoise(frame)
        // rms is taken after echo processing and denoising, so the meter and the threshold both
        // see the processed signal.
        val rms = PartyAudio.rms(frame)
        reportLevel(rms)

        // The mic test hears itself through the monitor whether or not a party is running.
        if (micTest) LocalMonitor.pushLoopback(frame)

        // A mic test without voice stops here: nothing is gated or sent.
        if (!inVoice) return

        // With automatic sensitivity the speech probability decides, above a small level floor;
        // otherwise the manual threshold does.
        val voiced = if (speech != null && PartyVoiceSettings.autoSensitivity()) {
            speech >= SPEECH_PROBABILITY && rms >= AUTO_FLOOR
        } else {
            rms >= PartyVoiceSettings.activityThreshold()
        }
        if (voiced) lastLoud = now
        val loud = now - lastLoud < VAD_HANGOVER_MS
        // Push-to-talk ignores voice activity entirely. Push-to-mute uses it unless the mute key
        // is held.
        val gate = when (PartyVoiceSettings.inputMode()) {
            VoiceInputMode.PUSH_TO_TALK -> pttHeld || controllerPttHeld
            VoiceInputMode.PUSH_TO_MUTE -> loud && !ptmHeld
            VoiceInputMode.VOICE_ACTIVITY -> loud
        }
        // Mute, deafen, a blocked mic or a backend hard mute each close transmission, whatever the
        // gate says.
        val transmit = !muted && !deafened && !micBlocked && !selfHardMuted && gate
        talking = transmit

        when (active) {
            // The mesh gets one frame per captured frame either way, the shared zero buffer when
            // not transmitting.
            VoiceTransport.P2p -> PartyMesh.onCapture(if (transmit) frame else silence, transmit)
            VoiceTransport.Rtc -> {
                // RTC is told the transmit state on every frame but is sent only real frames.
                RtcVoice.setTransmit(transmit)
                if (transmit) RtcVoice.send(frame)
            }

            else -> {}
        }

        // The soundboard rides the capture clock while the mic is open.
        SoundboardStream.pump(active, canSendSounds())
    }

    /** Publish only a change, so the silence it reports is heard once rather than warning on every frame. */
    private fun setMicSilent(silent: Boolean) {
        // Returning on an unchanged value keeps the warning and the publish to actual transitions.
        if (micSilent == silent) return
        micSilent = silent
        if (silent) LOGGER.warn("The microphone has sent only silence so far; macOS may be blocking it")
        publish()
    }

    /** RTC when the party asks for it and we can run it; otherwise peer-to-peer. */
    private fun desiredTransport(party: Party): VoiceTransport =
        if (party.voice.transport == VoiceTransport.Rtc && rtcCapable()) VoiceTransport.Rtc else VoiceTransport.P2p

    /**
     * Both transports are stopped whichever one is live, so this also works when none is.
     */
    private fun stopTransport() {
        RtcVoice.stop()
        PartyMesh.stop()
        // Clear relay mode only once the mesh has stopped sending into it.
        P2PSessionManager.setVoiceRelay(false)
        active = null
    }

    private fun startTransport(transport: VoiceTransport, party: Party) {
        // The old transport is fully stopped first, which also clears relay mode. active is set
        // before the start call, so frames arriving meanwhile route to the new transport.
        stopTransport()
        active = transport
        LOGGER.info("Party voice transport is now {}", transport.serializedName)
        if (transport == VoiceTransport.Rtc) {
            RtcVoice.start(party.id) { outcome ->
                LOGGER.warn("EOS party voice ended; moving to peer-to-peer voice")
                // A wrong-transport ending is only a cooldown; anything else may rule RTC out for the session.
                markRtcFailed(outcome !is RtcVoice.Outcome.WrongTransport)
                // Tell the party our capabilities changed.
                PartyPresence.forceSend()
            }
        } else {
            // With the IP hidden, voice goes through the relay.
            P2PSessionManager.setVoiceRelay(PolyPlusConfig.voiceHideIp)
            PartyMesh.start(party.id)
        }
    }

    /**
     * The periodic driver. Without a party it resets the auto-join marker, leaves voice and closes
     * any open notice.
     */
    fun tick() {
        migrateSensitivity()
        val party = PartyRepository.party.value
        if (party == null) {
            autoJoinedParty = null
            if (inVoice) leave()
            if (noticeOpen) dismissNotice()
            return
        }

        // Leaving a different party's voice first lets the auto-join below join the new party in
        // the same tick.
        if (inVoice && voicePartyId != party.id) leave()

        if (autoJoinedParty != party.id) {
            autoJoinedParty = party.id
            // Auto-join requires the notice to be accepted already, so it never opens the notice
            // by itself.
            if (PolyPlusConfig.voiceAutoJoin && PolyPlusConfig.voiceNoticeAccepted) join()
        }

        if (!inVoice) {
            publish()
            return
        }

        val desired = desiredTransport(party)
        // desired is recomputed every tick, so an RTC failure or an echo setting change takes
        // effect here.
        if (desired != active) startTransport(desired, party)

        // Read every tick and applied by onFrame to the transmit decision.
        selfHardMuted = PartyRepository.self(party)?.voiceHardMuted ?: false
        mixPeers(party)
        publish()
    }

    /** One-time migration: users who had already accepted the voice notice keep the manual threshold. */
    private fun migrateSensitivity() {
        // The flag is saved with the config, so this runs once per config, not once per launch.
        if (PolyPlusConfig.voiceSensitivityMigrated) return
        PolyPlusConfig.voiceSensitivityMigrated = true
        if (PolyPlusConfig.voiceNoticeAccepted) PolyPlusConfig.voiceAutoSensitivity = false
        PolyPlusConfig.save()
    }

    /** The one place supplies the per-peer volume. Both transports read a [PeerMix] from it. */
    private fun mixPeers(party: Party) {
        val here = PartyPresence.local.location.key
        val others = PartyRepository.others(party)
        val proximity = PartyProximity.gains(party, here)
        val talkers = others.filter { it.online && it.state?.voice?.inVoice == true }
        val output = PartyVoiceSettings.outputGain()

        val mix = HashMap<String, PeerMix>()
        for (m in others) {
            val puid = m.eosProductUserId ?: continue
            val prox = proximity[m.player]
            // Proximity gain times personal volume: a proximity gain of 0.5 with a volume of 1.2
            // gives 0.6. A peer without a proximity entry gets gain 1 and pan 0. Peers without a
            // product user id are skipped, since both maps are keyed by it.
            val gain = (prox?.gain ?: 1f) * PartyVoiceSettings.volumeOf(m.player)
            val silenced = PartyVoiceSettings.isMuted(m.player) ||
                (active == VoiceTransport.P2p && m.voiceHardMuted)
            mix[puid] = PeerMix(gain, prox?.pan ?: 0f, silenced)
        }
        val playerByPuid = others.mapNotNull { m -> m.eosProductUserId?.let { it to m.player } }.toMap()

        // Soundboard audio is placed by the same proximity gain and pan, with its own per-player
        // volume and the level set for other players' sounds.
        val othersPct = PartyVoiceSettings.soundboardOthers() / 100f
        val soundMix = HashMap<String, PeerMix>()
        for (m in others) {
            val puid = m.eosProductUserId ?: continue
            val prox = proximity[m.player]
            val gain = (prox?.gain ?: 1f) * PartyVoiceSettings.soundVolumeOf(m.player) * othersPct
            soundMix[puid] = PeerMix(gain, prox?.pan ?: 0f, m.soundboardMuted || PartyVoiceSettings.isSoundMuted(m.player))
        }
        SoundboardStream.mix = soundMix
        SoundboardStream.deafened = deafened
        SoundboardStream.outputGain = output
        // Given the product user ids of the current other members only.
        SoundboardStream.retain(playerByPuid.keys)

        // The peers we actually have a voice link with, by product user id.
        val linkedPuids = when (active) {
            VoiceTransport.P2p -> PartyMesh.connected()
            // RTC participants are filtered to ids belonging to party members; the mesh's
            // connected set is used as it is.
            VoiceTransport.Rtc -> RtcVoice.participants().filterTo(HashSet()) { it in playerByPuid }
            else -> emptySet()
        }
        VoiceLinks.tick(active, linkedPuids)

        // On RTC the echo tap is only checked once someone is linked.
        if (active == VoiceTransport.Rtc) {
            EchoReference.checkTap(linkedPuids.isNotEmpty())
        }

        VoiceAnnouncer.update(
            talkers.associate { m -> m.player to PlayerNamesRepository.nameOr(m.player) },
        )

        val speaking = when (active) {
            VoiceTransport.P2p -> {
                PartyMesh.mix = mix
                PartyMesh.deafened = deafened
                PartyMesh.outputGain = output
                // Every online member in voice who has a product user id, each mapped to true.
                PartyMesh.sync(
                    talkers.mapNotNull { m ->
                        m.eosProductUserId?.let { it to true }
                    }.toMap(),
                )
                PartyMesh.sendState(muted, deafened)
                PartyMesh.speaking()
            }
            VoiceTransport.Rtc -> {
                RtcVoice.setDeafened(deafened)
                RtcVoice.apply(mix, output)
                RtcVoice.speaking()
            }
            else -> emptySet()
        }

        // Keyed back to player names so it survives whichever transport is live.
        speakingPlayers = speaking.mapNotNull { playerByPuid[it] }.toSet()
    }

    private fun blockedNotice(): String? {
        // Null when neither flag is set. Off macOS there is one generic message; on macOS the text
        // depends on whether the mic is blocked or only silent, and names the launcher when known.
        if (!micBlocked && !micSilent) return null
        if (!EosRtcSupport.isMac()) return "No microphone found. You can still hear your party."
        val who = launcher ?: "your launcher"
        return if (!micBlocked) {
            "Your microphone hasn't picked up any sound yet. If you're talking, macOS may not be " +
                "giving $who your microphone. Allow it in System Settings > Privacy & Security > " +
                "Microphone if $who is listed there, or play through OneLauncher. This goes away " +
                "as soon as you're heard."
        } else {
            "macOS isn't giving $who your microphone. Allow it in System Settings > Privacy & " +
                "Security > Microphone if $who is listed there, or play through OneLauncher to " +
                "talk. You can still hear your party."
        }
    }

    /** Holds the last speaking snapshot and the self-inclusive set built from it, across ticks. */
    private fun selfSpeakingWith(self: String): Set<String> {
        // The base is compared by reference, so any new set from mixPeers triggers a rebuild even
        // if its contents are equal.
        if (selfSpeakingBase !== speakingPlayers || selfSpeakingId != self) {
            selfSpeakingBase = speakingPlayers
            selfSpeakingId = self
            selfSpeaking = speakingPlayers + self
        }
        return selfSpeaking
    }

    /** The notice text tracks two flags, so it is rebuilt when either moves and nothing between. */
    private fun noticeNow(): String? {
        // Bit 1 is micBlocked and bit 2 is micSilent, so blocked but not silent gives 1. The
        // starting value of -1 forces the first build.
        val key = (if (micBlocked) 1 else 0) or (if (micSilent) 2 else 0)
        if (key != noticeKey) {
            noticeKey = key
            noticeText = blockedNotice()
        }
        return noticeText
    }

    /**
     * Derives the shown values, compares each with the previous snapshot and assigns a new Ui only
     * on a difference. micSilent is shown only when the mic is not also blocked.
     */
    private fun publish() {
        val selfId = PartyRepository.localId()
        val talkingNow = talking && inVoice
        // Our own talking shows in the speaking set even before the transport reports it.
        val speaking = if (talkingNow && selfId !in speakingPlayers) selfSpeakingWith(selfId) else speakingPlayers
        val transport = if (inVoice) active else null
        val silent = micSilent && !micBlocked
        val notice = noticeNow()
        val prev = _ui.value
        if (prev.inVoice != inVoice || prev.transport != transport || prev.muted != muted ||
            prev.deafened != deafened || prev.micBlocked != micBlocked || prev.micSilent != silent ||
            prev.blockedNotice != notice || prev.talking != talkingNow || prev.speaking != speaking ||
            prev.noticeOpen != noticeOpen || prev.micTest != micTest || prev.micTestFailed != micTestFailed ||
            prev.soundsReady != canSendSounds()
        ) {
            _ui.value = Ui(
                inVoice = inVoice,
                transport = transport,
                muted = muted,
                deafened = deafened,
                micBlocked = micBlocked,
                micSilent = silent,
                blockedNotice = notice,
                talking = talkingNow,
                speaking = speaking,
                noticeOpen = noticeOpen,
                micTest = micTest,
                micTestFailed = micTestFailed,
                soundsReady = canSendSounds(),
            )
        }
    }

    /**
     * Five minutes, which is 300000 ms.
     */
    private const val RTC_RETRY_MS = 5L * 60_000L
    /**
     * How long after the last voiced frame the voice-activity gate stays open.
     */
    private const val VAD_HANGOVER_MS = 400L

    /** How long the mic must send only zeros before the macOS permission hint shows. */
    private const val SILENCE_HINT_MS = 10_000L

    /** The input level is published once every this many frames. */
    private const val LEVEL_EVERY_FRAMES = 3

    /** Speech probability at or above which a frame counts as voice under automatic sensitivity. */
    private const val SPEECH_PROBABILITY = 0.5f

    /** Level below which a frame never counts as voice under automatic sensitivity. */
    private const val AUTO_FLOOR = 0.001f
}
