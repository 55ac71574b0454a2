package org.melmevik.polyplus.client.party

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosRtcSupport
import org.melmevik.polyplus.client.network.http.responses.MemberVoice
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.network.p2p.EosStatus
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.SocialOverlay

/**
 * Party voice chat. Routes the microphone onto the transport the party picked: EOS RTC where it
 * works, peer-to-peer voice otherwise.
 *
 * Voice is a local setting. Joining for the first time shows a privacy notice, and auto-join starts
 * it with a party.
 */
object PartyVoice {
    private val LOGGER = LogManager.getLogger()

    /** How long after the last sound crossed the gate before talking stops. */
    private const val VAD_HANGOVER_MS = 400L

    /** How long the microphone may give only silence before the hint shows. */
    private const val SILENCE_HINT_MS = 10_000L

    data class Ui(
        val inVoice: Boolean = false,
        /** Which transport this client is running, once in voice. */
        val transport: VoiceTransport? = null,
        val muted: Boolean = false,
        val deafened: Boolean = false,
        /** The mic can't be opened: there is none, or the OS refused it. We are listen-only. */
        val micBlocked: Boolean = false,
        /**
         * The mic opened but has given only silence for a while. On macOS that can mean the
         * permission is blocked.
         */
        val micSilent: Boolean = false,
        /** A one-line explanation of why the mic is closed, to show next to its control. */
        val blockedNotice: String? = null,
        /** The gate is open, and we are transmitting audio. */
        val talking: Boolean = false,
        /** Players currently speaking, including this one when we are talking. */
        val speaking: Set<String> = emptySet(),
        /** The privacy notice is open, waiting on acceptance. */
        val noticeOpen: Boolean = false
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    @Volatile private var inVoice = false
    @Volatile private var muted = false
    @Volatile private var deafened = false

    /** The mic can't be opened: there is none, or the OS refused it. */
    @Volatile private var micBlocked = false

    /** Push-to-talk is held right now. Only read when push-to-talk is on. */
    @Volatile private var pttHeld = false

    /** When the RTC transport last failed, to pace the retry. */
    @Volatile private var rtcFailedAt = 0L

    /** RTC failed in a way a retry won't fix, so peer-to-peer voice is used for the rest of the session. */
    @Volatile private var rtcSessionFailed = false

    /** Linux RTC is probed once per session. */
    @Volatile private var linuxRtcChecked = false
    @Volatile private var linuxRtcReady = false

    /** The transport we opened. */
    @Volatile private var active: VoiceTransport? = null

    /** Whether we are transmitting right now. */
    @Volatile private var talking = false

    /** The host has hard-muted us. */
    @Volatile private var selfHardMuted = false

    @Volatile private var noticeOpen = false

    @Volatile private var capture: VoiceStream? = null

    /** When the level last crossed the activity threshold. */
    @Volatile private var lastLoud = 0L

    /** When the mic started giving only silence. */
    @Volatile private var silentSince = 0L

    /** The mic has proven it works, so it can never be blamed on the OS. */
    @Volatile private var micHeard = false

    /** Whether the "nothing is coming through" hint is showing, so it logs once. */
    @Volatile private var micSilent = false

    private var speakingPlayers: Set<String> = emptySet()

    /** The party whose id was already inspected for auto-join. */
    private var autoJoinedParty: String? = null

    /** The party voice was joined for; a different party leaves voice. */
    private var voicePartyId: String? = null

    /**
     * The name of what launched this process, for the dialog: the `<name>.app` the executable sits
     * in, or else the parent process's executable name. A java process is no help, so it returns
     * null rather than telling someone to allow `java`.
     */
    private val launcher: String? by lazy {
        runCatching {
            val parent = ProcessHandle.current().parent().orElse(null)
            // With no parent process or no command, the result is null.
            val command = parent?.info()?.command()?.orElse(null) ?: return@runCatching null
            // For "/Applications/Foo.app/Contents/MacOS/foo" this gives "Foo". Otherwise it takes
            // the last segment split on '/' or '\'. Names starting with "java", such as
            // "javaw.exe", are rejected below.
            Regex("([^/]+)\\.app/").find(command)?.groupValues?.get(1)
                ?: command.substringAfterLast('/').substringAfterLast('\\')
        }.getOrNull()?.takeIf { it.isNotBlank() && !it.startsWith("java", ignoreCase = true) }
    }

    /**
     * Join the party's voice if not already in it. Opens the privacy notice first if it hasn't been
     * accepted.
     */
    fun join() {
        val party = PartyRepository.party.value ?: return
        if (!PolyPlusConfig.voiceEnabled) return
        // The notice is opened on every join until it is accepted, even when already in voice.
        if (!PolyPlusConfig.voiceNoticeAccepted) {
            noticeOpen = true
            publish()
            return
        }
        if (inVoice) return
        LOGGER.info("Joining party voice for party {}", party.id)
        // inVoice has to be true before startCapture. Otherwise an immediate capture failure would
        // be ignored by onCaptureFailed's guard.
        inVoice = true
        voicePartyId = party.id
        // Clearing the block before startCapture lets a failed open mark it blocked again.
        micBlocked = false
        startCapture()
        publish()
    }

    /** The player accepted the privacy notice, so join. */
    fun acceptNotice() {
        PolyPlusConfig.voiceNoticeAccepted = true
        PolyPlusConfig.save()
        noticeOpen = false
        join()
    }

    /** The player backed out of the privacy notice. */
    fun dismissNotice() {
        noticeOpen = false
        publish()
    }

    /** Leave voice. The party stays joined. */
    fun leave() {
        // Not being in voice makes this a no-op, so tick can call it freely.
        if (!inVoice) return
        inVoice = false
        stopTransport()
        stopCapture()
        talking = false
        speakingPlayers = emptySet()
        publish()
    }

    /** Mute or unmute ourselves, and tell the mesh. */
    fun toggleMute() {
        muted = !muted
        PartyMesh.sendState(muted, deafened)
        publish()
    }

    /** Deafen or undeafen ourselves, and tell the mesh. */
    fun toggleDeafen() {
        deafened = !deafened
        PartyMesh.sendState(muted, deafened)
        publish()
    }

    /**
     * The three actions, as the keybinds drive them. Each confirms with a notification when it
     * does something.
     */
    fun onToggleMuteKey() {
        if (!inVoice) return
        toggleMute()
        notifyKey(if (muted) "Muted" else "Unmuted")
    }

    fun onToggleDeafenKey() {
        if (!inVoice) return
        toggleDeafen()
        notifyKey(if (deafened) "Deafened" else "Undeafened")
    }

    fun onJoinLeaveKey() {
        if (inVoice) {
            leave()
            notifyKey("Left party voice")
            return
        }
        if (PartyRepository.party.value == null) {
            return
        }
        join()
        when {
            // join may have opened the privacy notice instead of joining. The overlay is opened so
            // the notice can be seen.
            noticeOpen -> SocialOverlay.open()
            inVoice -> notifyKey("Joined party voice")
        }
    }

    /**
     * Confirm a hotkey actually fired. It is a keybind, so without this there is nothing in-world
     * to show that a press registered.
     */
    private fun notifyKey(message: String) {
        runCatching { Notifications.builder("Party Voice", message).duration(1500f).send() }
            .onFailure { LOGGER.warn("Could not show the party voice notification", it) }
    }

    /** Ask the mic again after it failed, without rejoining. */
    fun retryMic() {
        if (!inVoice) return
        micBlocked = false
        stopCapture()
        startCapture()
        publish()
    }

    /** Push-to-talk is held or released. */
    fun onPushToTalk(state: Boolean) {
        pttHeld = state
    }

    /** Push the audio settings into the transports. */
    fun onSettingsChanged(restartAudio: Boolean = false) {
        RtcVoice.inputGain = PartyVoiceSettings.inputGain()
        // The relay flag is only touched while P2P is live; stopTransport leaves it false
        // otherwise.
        if (active == VoiceTransport.P2p) P2PSessionManager.voiceRelay = PolyPlusConfig.voiceHideIp
        if (restartAudio && inVoice) {
            // A mic already known to be blocked is left closed; retryMic is the way to reopen it.
            if (!micBlocked) {
                stopCapture()
                startCapture()
            }
            val party = PartyRepository.party.value
            if (active == VoiceTransport.P2p && party != null) {
                // Restarting the mesh makes a changed relay setting take effect.
                PartyMesh.stop()
                PartyMesh.start(party.id)
            }
            if (active == VoiceTransport.Rtc) {
                PolyPlusClient.SCOPE.launch {
                    RtcVoice.applyDevices(
                        PartyVoiceSettings.inputDevice(),
                        PartyVoiceSettings.outputDevice()
                    )
                }
            }
        }
    }

    /**
     * The microphone did not open. Listening still works, and talking can be tried again with
     * [retryMic].
     */
    fun onCaptureFailed() {
        // Returning when already blocked keeps the warning to a single log line per failure.
        if (!inVoice || micBlocked) return
        LOGGER.warn("The microphone gave nothing; party voice is listen-only until you retry")
        micBlocked = true
        talking = false
        // No further frames will arrive to clear the RTC transmit flag, so it is cleared here.
        RtcVoice.transmit = false
        capture?.stop()
        capture = null
        publish()
    }

    /** EOS joined the room. Apply the chosen gain and devices. */
    fun onRtcJoined() {
        // The gain is set at once, while the device switch runs on the client scope.
        RtcVoice.inputGain = PartyVoiceSettings.inputGain()
        PolyPlusClient.SCOPE.launch {
            RtcVoice.applyDevices(
                PartyVoiceSettings.inputDevice(),
                PartyVoiceSettings.outputDevice()
            )
        }
    }

    /**
     * Whether EOS RTC can be used: the bridge has RTC enabled, it hasn't failed recently, and on
     * Linux a device probe found input and output devices.
     */
    fun rtcCapable(): Boolean {
        if (rtcSessionFailed) return false
        if (P2PSessionManager.activeBridge?.rtcEnabled != true) return false
        // rtcFailedAt starts at 0, so RTC is offered until the first failure. After a failure it
        // is withheld for RTC_RETRY_MS: a failure at t is offered again only once now passes t +
        // 300,000 ms.
        if (System.currentTimeMillis() - rtcFailedAt <= RTC_RETRY_MS) return false
        if (!EosRtcSupport.isLinux()) return true
        checkLinuxRtc()
        return linuxRtcReady
    }

    /** Linux capability has to be asking the devices, not the linker. */
    private fun checkLinuxRtc() {
        // The flag is set before the probe is launched, so the probe starts only once. Until it
        // finishes, linuxRtcReady is still false and this client reports no RTC, so voice uses
        // peer-to-peer in the meantime.
        if (linuxRtcChecked) return
        linuxRtcChecked = true
        PolyPlusClient.SCOPE.launch {
            val counts = RtcVoice.deviceCounts()
            if (counts != null && counts.first > 0 && counts.second > 0) {
                LOGGER.info(
                    "EOS voice on Linux found {} input and {} output device(s)",
                    counts.first,
                    counts.second
                )
                linuxRtcReady = true
            } else {
                LOGGER.warn(
                    "EOS voice on Linux found no usable devices ({}); using peer-to-peer voice",
                    counts
                )
                // Finding no devices, or getting no counts at all, rules RTC out for the whole
                // session. The timed retry never clears it.
                rtcSessionFailed = true
            }
        }
    }

    private fun markRtcFailed(sessionWide: Boolean) {
        rtcFailedAt = System.currentTimeMillis()
        // A session-wide failure on Linux rules out RTC for the rest of the session.
        if (sessionWide && EosRtcSupport.isLinux()) rtcSessionFailed = true
    }

    /** What this client can reach, so the host can pick a transport it can actually use. */
    fun capabilities(): List<VoiceTransport> = buildList {
        if (rtcCapable()) add(VoiceTransport.Rtc)
        if (P2PSessionManager.status.value == EosStatus.Ready) add(VoiceTransport.P2p)
    }

    /** The voice state a member publishes. */
    fun memberVoice(): MemberVoice = MemberVoice(
        inVoice,
        muted,
        deafened,
        micBlocked,
        capabilities(),
        if (inVoice) active else null
    )

    private fun startCapture() {
        // Opening is a no-op while a capture exists, which is why retryMic stops the capture
        // first.
        if (capture != null) return
        // These are reset so that each newly opened mic has to prove itself again.
        silentSince = 0L
        micHeard = false
        micSilent = false
        val mic = PartyAudio.openCapture(
            PartyVoiceSettings.inputDevice(),
            PartyVoiceSettings::inputGain,
            ::onFrame
        )
        if (mic != null) {
            capture = mic
        } else {
            onCaptureFailed()
        }
    }

    private fun stopCapture() {
        capture?.stop()
        capture = null
    }

    private fun setMicSilent(silent: Boolean) {
        if (micSilent == silent) return
        micSilent = silent
        if (silent) {
            LOGGER.warn("The microphone has sent only silence so far; macOS may be blocking it")
        }
        publish()
    }

    /** Called from the capture thread, at frame rate. Keep it cheap. */
    private fun onFrame(frame: ShortArray, level: Float) {
        val now = System.currentTimeMillis()
        // The silence hint is macOS-only, and the mic only has to prove it works once.
        if (EosRtcSupport.isMac() && !micHeard) {
            // Any nonzero level, even below the activity threshold, proves the mic works. From
            // then on the hint can't come back until capture restarts.
            if (level != 0f) {
                silentSince = 0L
                micHeard = true
                setMicSilent(false)
            } else if (!muted && !(PartyVoiceSettings.inputGain() <= 0f)) {
                // 0 means the silent stretch hasn't started. Silence from t = 0 shows the hint
                // once now reaches 10,000 ms.
                if (silentSince == 0L) {
                    silentSince = now
                } else if (now - silentSince >= SILENCE_HINT_MS) {
                    setMicSilent(true)
                }
            } else {
                // Muted or zero gain proves nothing about the mic.
                silentSince = 0L
            }
        }
        if (level >= PartyVoiceSettings.activityThreshold()) lastLoud = now

        // Push-to-talk replaces the voice-activity gate entirely. Under the activity gate, a level
        // crossing at t = 1000 keeps it open until just before t = 1400. lastLoud starting at 0
        // keeps it closed before the first sound.
        val gate = if (PartyVoiceSettings.pushToTalk()) pttHeld
        else now - lastLoud < VAD_HANGOVER_MS
        val talk = inVoice && !muted && !deafened && !micBlocked && !selfHardMuted && gate
        talking = talk

        when (active) {
            VoiceTransport.P2p -> PartyMesh.onCapture(frame, talk)
            // RTC receives only the gate. The frame itself goes only to the mesh.
            VoiceTransport.Rtc -> RtcVoice.transmit = talk
            else -> Unit
        }
    }

    /** RTC if the party asks for it and we can use it, otherwise peer-to-peer. */
    private fun desiredTransport(party: Party): VoiceTransport =
        if (party.voice.transport == VoiceTransport.Rtc && rtcCapable()) VoiceTransport.Rtc
        else VoiceTransport.P2p

    private fun stopTransport() {
        RtcVoice.stop()
        PartyMesh.stop()
        P2PSessionManager.voiceRelay = false
        active = null
    }

    private fun startTransport(transport: VoiceTransport, party: Party) {
        // Stopping first means only one transport is ever live, and the relay flag is cleared
        // before P2P sets it again.
        stopTransport()
        active = transport
        LOGGER.info("Party voice transport is now {}", transport.serializedName)
        if (transport == VoiceTransport.Rtc) {
            RtcVoice.start(party.id) { outcome ->
                // Fall back to P2P on the next tick, and tell the party our capabilities changed.
                LOGGER.warn("EOS party voice ended; moving to peer-to-peer voice")
                // A WrongTransport outcome only paces the retry. Any other outcome is also
                // session-wide, though markRtcFailed makes that permanent only on Linux.
                markRtcFailed(sessionWide = outcome !is RtcVoice.Outcome.WrongTransport)
                // With rtcFailedAt set, rtcCapable() is false, so the next tick's desiredTransport
                // picks P2p. The forced send tells the host that Rtc has left our capabilities.
                PartyPresence.forceSend()
            }
        } else {
            // Relay voice when the player hides their IP.
            P2PSessionManager.voiceRelay = PolyPlusConfig.voiceHideIp
            PartyMesh.start(party.id)
        }
    }

    /**
     * Called every client tick. Auto-joins voice once per party, leaves when the party goes away
     * or changes, keeps the transport in line with the party, and mixes the peers.
     */
    fun tick() {
        val party = PartyRepository.party.value
        if (party == null) {
            autoJoinedParty = null
            if (inVoice) leave()
            if (noticeOpen) dismissNotice()
            return
        }

        // Leaving comes before the auto-join check, so join() isn't cut short by inVoice being
        // left over from the old party.
        if (inVoice && voicePartyId != party.id) leave()

        // Auto-join runs once per party id, so a manual leave is not undone on the next tick.
        // Going party-less resets this, so rejoining the same party auto-joins again.
        if (autoJoinedParty != party.id) {
            autoJoinedParty = party.id
            // Auto-join never opens the privacy notice; it needs the notice already accepted.
            if (PolyPlusConfig.voiceAutoJoin && PolyPlusConfig.voiceNoticeAccepted) join()
        }

        if (!inVoice) {
            publish()
            return
        }

        val wanted = desiredTransport(party)
        // The transport is re-chosen every tick, which is how an RTC failure falls back and how a
        // host's change is followed.
        if (wanted != active) startTransport(wanted, party)

        val self = PartyRepository.self(party)
        // The hard mute is reread each tick. When we aren't found in the party, it defaults to not
        // muted.
        selfHardMuted = self?.voiceHardMuted ?: false

        mixPeers(party)
        publish()
    }

    /** The same gains and pans drive whichever transport is live. */
    private fun mixPeers(party: Party) {
        val selfKey = PartyPresence.local.location.key
        val peers = PartyRepository.others(party)
        val gains = PartyProximity.gains(party, selfKey)

        val talkers = peers.filter { it.online && it.state?.voice?.inVoice == true }

        val outGain = PartyVoiceSettings.outputGain()
        val mix = HashMap<String, PeerMix>()
        for (peer in peers) {
            // Peers without an EOS product user id get no mix entry, because both transports key
            // by that id.
            val puid = peer.eosProductUserId ?: continue
            val proximity = gains[peer.player]
            // A host mute is only enforced here on P2P.
            mix[puid] = PeerMix(
                (proximity?.gain ?: 1f) * PartyVoiceSettings.volumeOf(peer.player),
                proximity?.pan ?: 0f,
                PartyVoiceSettings.isMuted(peer.player)
                        || active == VoiceTransport.P2p && peer.voiceHardMuted
            )
        }

        // Maps ids back to player names for the speaking set. Speaking ids with no matching peer
        // are dropped.
        val byId = peers.mapNotNull { peer -> peer.eosProductUserId?.let { it to peer.player } }
            .toMap()

        val speakingIds: Set<String> = when (active) {
            VoiceTransport.P2p -> {
                PartyMesh.mix = mix
                PartyMesh.deafened = deafened
                PartyMesh.outputGain = outGain
                PartyMesh.sync(
                    talkers.mapNotNull { talker -> talker.eosProductUserId?.let { it to true } }.toMap()
                )
                PartyMesh.sendState(muted, deafened)
                PartyMesh.speaking()
            }
            VoiceTransport.Rtc -> {
                RtcVoice.deafened = deafened
                RtcVoice.apply(mix, outGain)
                RtcVoice.speaking()
            }
            else -> emptySet()
        }
        speakingPlayers = speakingIds.mapNotNull { byId[it] }.toSet()
    }

    /** The explanation for a closed mic, which differs by platform. */
    private fun blockedNotice(): String? {
        val blocked = micBlocked || micSilent
        if (!blocked) return null
        if (!EosRtcSupport.isMac()) return "No microphone found. You can still hear your party."

        val name = launcher ?: "your launcher"
        // Silent but not blocked: the mic opened, so the wording is tentative and says the notice
        // clears once sound is heard.
        if (!micBlocked) {
            return "Your microphone hasn't picked up any sound yet. If you're talking, macOS " +
                    "may not be giving $name your microphone. Allow it in System Settings > " +
                    "Privacy & Security > Microphone if $name is listed there, or play through " +
                    "OneLauncher. This goes away as soon as you're heard."
        }
        return "macOS isn't giving $name your microphone. Allow it in System Settings > " +
                "Privacy & Security > Microphone if $name is listed there, or play through " +
                "OneLauncher to talk. You can still hear your party."
    }

    private fun publish() {
        val self = PartyRepository.localId()
        // A frame racing leave() can leave talking set, so it is masked by inVoice.
        val talking = talking && inVoice
        val next = Ui(
            inVoice = inVoice,
            transport = if (inVoice) active else null,
            muted = muted,
            deafened = deafened,
            micBlocked = micBlocked,
            micSilent = micSilent && !micBlocked,
            blockedNotice = blockedNotice(),
            talking = talking,
            speaking = if (talking) speakingPlayers + self else speakingPlayers,
            noticeOpen = noticeOpen
        )
        if (next != _ui.value) _ui.value = next
    }

    /** How long after an RTC failure before RTC is offered again. */
    private const val RTC_RETRY_MS = 5 * 60_000L
}
