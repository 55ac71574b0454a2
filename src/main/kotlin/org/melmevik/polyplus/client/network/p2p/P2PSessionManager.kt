package org.melmevik.polyplus.client.network.p2p

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.social.SessionsRepository

/**
 * The hosted-world sessions this client takes part in over Epic Online Services' peer-to-peer
 * sockets: the session it hosts ([currentSessionId]) and the one it joined ([joinedSessionId]).
 * EOS needs its native SDK, which this build does not ship, so the layer reports [EosStatus.Failed]
 * and no session is ever hosted or joined.
 */
object P2PSessionManager {
    private val LOGGER = LogManager.getLogger("PolyPlus/P2P")
    private const val NO_SDK = "Epic Online Services isn't available in this build"

    private val _status = MutableStateFlow<EosStatus>(EosStatus.Failed(NO_SDK))
    val status: StateFlow<EosStatus> = _status.asStateFlow()

    private val _currentSessionId = MutableStateFlow<String?>(null)
    val currentSessionIdFlow: StateFlow<String?> = _currentSessionId.asStateFlow()

    /** The hosted session's id while this client hosts its world. */
    val currentSessionId: String? get() = _currentSessionId.value

    /** The session joined as a guest, while connected to one. */
    @Volatile
    var joinedSessionId: String? = null
        private set

    /** The running EOS platform, signed in; never set while the SDK is missing. */
    @Volatile
    var activeBridge: EosSdkBridge? = null
        private set

    /** Whether party voice / scene transfer want their P2P traffic relayed (hiding this client's IP). */
    @Volatile
    private var voiceRelay = false

    @Volatile
    private var sceneRelay = false

    /** EOS relay control: relays only while voice or scene transfer ask for it. */
    val relayOnly: Boolean get() = voiceRelay || sceneRelay

    fun setVoiceRelay(relay: Boolean) {
        voiceRelay = relay
    }

    fun setSceneRelay(relay: Boolean) {
        sceneRelay = relay
    }

    /** Joins the hosted world [sessionId] as a guest over P2P; false when it can't be started (no EOS). */
    fun join(sessionId: String): Boolean {
        val bridge = activeBridge
        if (bridge == null) {
            LOGGER.warn("Can't join hosted world {}: {}", sessionId, NO_SDK)
            return false
        }
        joinedSessionId = sessionId
        return true
    }

    /**
     * Joins the world of the invite [inviteId] that the launcher started the game with: the incoming
     * invites are read again and that one is taken up (joined over P2P, which says why not without EOS).
     */
    suspend fun joinLaunchInvite(inviteId: Int) {
        SessionsRepository.loadIncoming()
        val invite = SessionsRepository.incomingInvites.value.firstOrNull { it.id == inviteId }
        if (invite == null) {
            LOGGER.warn("The launch invite {} is no longer open", inviteId)
            return
        }
        SessionsRepository.accept(invite)
    }

    /** Signs in to EOS again after the account or consent changed. */
    fun reconnect() {
        LOGGER.debug("Not reconnecting P2P: {}", NO_SDK)
    }

    /** Tries the EOS sign-in again at once (the world pane asks when it opens); without the SDK it stays failed. */
    fun retryLoginNow() = reconnect()

    /** Stops hosting: the hosted session ends. */
    fun stopHosting() {
        _currentSessionId.value = null
    }

    /** Whether a session left by a disconnect can be joined again; none is ever joined without EOS. */
    @JvmStatic
    fun canRejoin(): Boolean = false

    /** Joins the session left last again; without EOS there is none. */
    @JvmStatic
    fun rejoin() {
        LOGGER.debug("Not rejoining a P2P session: {}", NO_SDK)
    }

    /** The client left the server it played on; a joined session is over. */
    @JvmStatic
    fun onClientDisconnected() {
        joinedSessionId = null
    }
}
