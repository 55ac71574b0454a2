package org.melmevik.polyplus.client.network.p2p

import gg.sona.eos.EosPlatform
import gg.sona.eos.EosResult
import java.nio.ByteBuffer
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.ShutdownEvent
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.connection.ConnectionTarget
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.party.PartyMesh
import org.melmevik.polyplus.client.party.SceneTransfer
import org.melmevik.polyplus.client.social.SessionsRepository

/**
 * The hosted-world sessions this client takes part in over Epic Online Services' peer-to-peer
 * sockets: the session it hosts ([currentSessionId]) and the one it joined ([joinedSessionId]).
 * [start] starts the SDK's platform as the client starts (where EOS can't be reached none starts, and the
 * layer reports [EosStatus.Failed]); [reconnect] signs its product user in with the backend's token once
 * online services are allowed, which makes the [activeBridge]. Every client tick ticks it, and the packets
 * that come in go to party voice, scene transfer and the hosted world.
 */
object P2PSessionManager {
    private val LOGGER = LogManager.getLogger("PolyPlus/P2P")
    const val NO_SDK = "Epic Online Services isn't available"

    /** The hosted world's socket: a guest asks to join ([ASK]), the host answers with the world's name ([WORLD_NAME]). */
    private val WORLD = EosP2PSocketId("polyplus-world")
    private const val ASK: Byte = 1
    private const val WORLD_NAME: Byte = 2

    /** Where the game connects for a peer-to-peer join (MixinConnectScreen and ConnectionRoutes know it). */
    private const val JOIN_ADDRESS = "127.6.6.6"

    private val _status = MutableStateFlow<EosStatus>(EosStatus.Stopped)
    val status: StateFlow<EosStatus> = _status.asStateFlow()

    private val _currentSessionId = MutableStateFlow<String?>(null)
    val currentSessionIdFlow: StateFlow<String?> = _currentSessionId.asStateFlow()

    /** The hosted session's id while this client hosts its world. */
    val currentSessionId: String? get() = _currentSessionId.value

    /** The session joined as a guest, while connected to one. */
    @Volatile
    var joinedSessionId: String? = null
        private set

    /** The running EOS platform, signed in; null until a sign-in succeeds. */
    @Volatile
    var activeBridge: EosSdkBridge? = null
        private set

    @Volatile
    private var platform: EosPlatform? = null

    /** Whether the SDK's platform runs here (EosNativeSupport). */
    val platformStarted: Boolean get() = platform != null

    /** The bridge the client tick runs: the active one, or the one a sign-in runs on. */
    @Volatile
    private var ticking: EosSdkBridge? = null

    @Volatile
    private var signIn: Job? = null

    /** The hosted world's name; the session that was asked to join and not answered yet; the last one joined. */
    @Volatile
    private var hostedWorld: String? = null

    @Volatile
    private var asked: String? = null

    @Volatile
    private var lastJoined: String? = null

    private val ticks by lazy {
        eventHandler { _: TickEvent.End -> ticking?.tick() }.register()
        eventHandler { _: ShutdownEvent -> shutdown() }.register()
    }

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

    /** Starts the SDK's platform, unless it runs; where it can't start, the layer fails with [NO_SDK]. */
    fun start() {
        if (platform != null) return
        platform = EosPlatform.create()
        if (platform == null) {
            _status.value = EosStatus.Failed(NO_SDK)
            return
        }
        ticks
        LOGGER.info("Started Epic Online Services")
    }

    /** Signs in to EOS (again, after the account or consent changed): a new bridge for the signed-in product user. */
    fun reconnect() {
        val platform = platform ?: return LOGGER.debug("Not signing in to P2P: {}", NO_SDK)
        signIn?.cancel()
        signIn = PolyPlusClient.SCOPE.launch { signIn(platform) }
    }

    private suspend fun signIn(platform: EosPlatform) {
        _status.value = EosStatus.Starting
        val starting = EosSdkBridge(platform, null, rtcEnabled = false)
        ticking = starting
        val login = runCatching {
            val token = PolyAuthorization.current()
            starting.callOnTick("EOS::Connect::Login") { it.connect.login(token) }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        val user = login?.localUserId
        if (login?.result != EosResult.Success || user == null) {
            val reason = if (login == null) "Couldn't sign in to Epic Online Services" else "Epic Online Services refused the sign-in (${login.result})"
            LOGGER.warn(reason)
            activeBridge = null
            _status.value = EosStatus.Failed(reason)
            return
        }
        val bridge = EosSdkBridge(platform, EosProductUserId(user.toStringValue()), rtcEnabled = true, ::route)
        bridge.addConnectionRequestHandler(WORLD, ::onWorldRequest)
        _currentSessionId.value = null
        activeBridge = bridge
        ticking = bridge
        _status.value = EosStatus.Ready
        LOGGER.info("Signed in to Epic Online Services as {}", user)
    }

    /** Tries the EOS sign-in again at once (the world pane asks when it opens) unless it is signed in. */
    fun retryLoginNow() {
        if (_status.value != EosStatus.Ready && _status.value != EosStatus.Starting) reconnect()
    }

    /** A packet that came in: party voice's and scene transfer's sockets first, then the hosted world's. */
    private fun route(received: EosSdkBridge.Received) {
        if (PartyMesh.handlePacket(received) || SceneTransfer.handlePacket(received) || received.socket != WORLD) return
        val data = received.data
        if (!data.hasRemaining()) return
        when (data.get()) {
            ASK -> {
                val world = hostedWorld?.takeIf { currentSessionId != null } ?: return
                LOGGER.info("{} joins the hosted world {}", received.remote, world)
                send(received.remote, WORLD_NAME, world.toByteArray())
            }
            WORLD_NAME -> if (received.remote.raw == asked) {
                asked = null
                connect(received.remote.raw, String(ByteArray(data.remaining()).also(data::get)))
            }
        }
    }

    /** A guest asks to connect to the hosted world: accepted while a world is hosted. */
    private fun onWorldRequest(remote: EosProductUserId) {
        if (currentSessionId == null) return LOGGER.info("Ignoring a world connection from {}: no world is hosted", remote)
        activeBridge?.acceptConnection(WORLD, remote)
    }

    private fun send(remote: EosProductUserId, kind: Byte, body: ByteArray = ByteArray(0)) {
        val bridge = activeBridge ?: return
        bridge.sendPacket(WORLD, remote, ByteBuffer.allocate(1 + body.size).put(kind).put(body).flip(), EosSdkBridge.PacketReliability.ReliableOrdered)
    }

    /**
     * Hosts the running world [worldName] for friends: its session is this product user's, and a guest that
     * asks is answered with the world. Returns the session id.
     */
    fun host(bridge: EosSdkBridge, worldName: String): String {
        val session = bridge.getLocalUser()?.raw ?: error("Not signed in to peer-to-peer")
        hostedWorld = worldName
        _currentSessionId.value = session
        LOGGER.info("Hosting {} for friends as session {}", worldName, session)
        return session
    }

    /** Joins the hosted world [sessionId] as a guest over P2P: asks its host; false when it can't be started (no EOS). */
    fun join(sessionId: String): Boolean {
        if (activeBridge == null) {
            LOGGER.warn("Can't join hosted world {}: {}", sessionId, (_status.value as? EosStatus.Failed)?.reason ?: NO_SDK)
            return false
        }
        asked = sessionId
        send(EosProductUserId(sessionId), ASK)
        return true
    }

    /** The host answered: the game connects to the world [name] through the P2P join address. */
    private fun connect(sessionId: String, name: String) {
        LOGGER.info("Joining {} (session {})", name, sessionId)
        joinedSessionId = sessionId
        lastJoined = sessionId
        P2PConnectionContext.markPendingJoin()
        val minecraft = Minecraft.getInstance()
        ConnectScreen.startConnecting(
            minecraft.screen,
            minecraft,
            ServerAddress(JOIN_ADDRESS, ServerAddress.DEFAULT_PORT),
            ServerData(name, JOIN_ADDRESS, ServerData.Type.OTHER),
            false,
            null,
        )
    }

    /**
     * Joins the world of the invite [inviteId] that the launcher started the game with: the incoming
     * invites are read again and that one is taken up once the EOS sign-in has settled (signed in or failed,
     * or no platform runs): joined over P2P, which says why not without EOS.
     */
    suspend fun joinLaunchInvite(inviteId: Int) {
        SessionsRepository.loadIncoming()
        val invite = SessionsRepository.incomingInvites.value.firstOrNull { it.id == inviteId }
        if (invite == null) {
            LOGGER.warn("The launch invite {} is no longer open", inviteId)
            return
        }
        status.first { it == EosStatus.Ready || it is EosStatus.Failed || !platformStarted }
        SessionsRepository.accept(invite)
    }

    /** Stops hosting: the hosted session ends. */
    fun stopHosting() {
        _currentSessionId.value = null
        hostedWorld = null
    }

    /** Whether a session left by a disconnect can be joined again: the last one joined, while signed in and the game's last connection was to it. */
    @JvmStatic
    fun canRejoin(): Boolean = lastJoined != null && activeBridge != null && ConnectionTarget.server?.ip == JOIN_ADDRESS

    /** Joins the session left last again. */
    @JvmStatic
    fun rejoin() {
        lastJoined?.let(::join)
    }

    /** The client left the server it played on; a joined session is over. */
    @JvmStatic
    fun onClientDisconnected() {
        joinedSessionId = null
    }

    /** Ends EOS as the game stops: the platform is released, and nothing is hosted, joined or signed in. */
    fun shutdown() {
        signIn?.cancel()
        val platform = platform ?: return
        this.platform = null
        activeBridge = null
        ticking = null
        stopHosting()
        joinedSessionId = null
        lastJoined = null
        platform.release()
        _status.value = EosStatus.Stopped
    }
}
