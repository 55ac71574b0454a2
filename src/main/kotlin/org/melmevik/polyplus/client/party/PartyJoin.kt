package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Safety gate for travelling to another server or world while already in one.
 *
 * Plain [server]/[world] join right away when not in a world. Otherwise a pending request is
 * kept instead, and [tick] drives both the version check against the target server and, once
 * the request is confirmed, leaving the current world before the join runs.
 */
object PartyJoin {
    private val LOGGER = LogManager.getLogger()

    private const val CHECK_TIMEOUT_MS = 10_000L
    private const val SAVE_TIMEOUT_MS = 30_000L
    private const val SAVING_LEVEL = "menu.savingLevel"

    var pending by mutableStateOf<Pending?>(null)
        private set

    /** Runs once the current world has been left. */
    private var leaving: (() -> Unit)? = null

    /** Set once the leave has been kicked off, so a repeated tick cannot start it twice. */
    private var left = false

    enum class Here { SERVER, SINGLEPLAYER, HOSTING }

    class Pending(
        val target: String,
        val here: Here,
        /** The server being left, if any. */
        val address: String?,
        /** The server being joined, when there is one to check against. Null for a world. */
        internal val server: ServerData?,
        internal val before: () -> Unit,
        internal val after: () -> Unit,
    ) {
        /**
         * A world has no server to check, so it can be confirmed at once.
         */
        var ready by mutableStateOf(server == null)
            internal set

        /** Set when the target is known to be on another version. */
        var problem by mutableStateOf<String?>(null)
            internal set

        internal var check: ServerCheck? = server?.let { ServerCheck(it.ip) }
        internal val openedAt = System.currentTimeMillis()
    }

    fun inWorld(): Boolean = ClientPlatform.inWorld() && !LobbyScene.terrainActive()

    /** The address of the server being played on right now. */
    fun serverAddress(): String? =
        Minecraft.getInstance().currentServer?.ip?.trim()

    fun server(data: ServerData, before: () -> Unit = {}) {
        if (!inWorld()) {
            before()
            connect(data)
            return
        }
        ask(Pending(data.ip, here(), serverAddress(), data, before) { connect(data) })
    }

    fun world(name: String, join: () -> Unit) {
        if (!inWorld()) {
            join()
            return
        }
        ask(Pending(name, here(), serverAddress(), null, {}) {
            ClientPlatform.setScreen(TitleScreen())
            join()
        })
    }

    fun confirm() {
        val request = pending ?: return
        // Confirming does nothing while the version check is still running, or while an earlier
        // leave is in progress.
        if (!request.ready || leaving != null) return
        pending = null
        request.before()
        LOGGER.info("Leaving this world to join {}", request.target)
        left = false
        leaving = request.after
    }

    fun cancel() {
        pending?.check?.close()
        pending = null
    }

    fun tick() {
        pending?.let(::poll)

        val next = leaving ?: return
        // The disconnect must start only once, even if the follow-up waits across several ticks.
        if (!left) {
            left = true
            try {
                leave()
            } catch (e: Throwable) {
                // Clearing this after a failed disconnect keeps ask from rejecting every later
                // request, then the error is rethrown.
                leaving = null
                throw e
            }
        }
        if (!saved()) return
        // Cleared before running, so the follow-up runs once even if it throws.
        leaving = null
        next()
    }

    private fun ask(request: Pending) {
        // New requests are dropped while a leave is in progress. Otherwise cancel closes any
        // earlier check before it is replaced.
        if (leaving != null) return
        cancel()
        pending = request
    }

    private fun here(): Here {
        val mc = Minecraft.getInstance()
        return when {
            // No integrated server means the player is on a remote server.
            mc.singleplayerServer == null -> Here.SERVER
            P2PSessionManager.currentSessionId != null -> Here.HOSTING
            else -> Here.SINGLEPLAYER
        }
    }

    /**
     * Moves the prompt on once the target has answered. Going ahead is allowed on anything but a
     * confirmed version mismatch, including an unreachable target or a check that timed out.
     */
    private fun poll(request: Pending) {
        val probe = request.check ?: return
        val result = probe.poll()
        val timedOut = System.currentTimeMillis() - request.openedAt > CHECK_TIMEOUT_MS
        when (result) {
            ServerCheck.Result.OK -> request.ready = true
            ServerCheck.Result.INCOMPATIBLE -> {
                val wanted = probe.serverVersion?.takeIf(String::isNotBlank)
                request.problem = if (wanted != null) "${request.target} needs Minecraft $wanted"
                else "${request.target} needs another Minecraft version"
            }
            ServerCheck.Result.UNREACHABLE -> request.ready = true
            // While it is still pending and within 10 seconds, return early and keep the check for
            // the next tick.
            ServerCheck.Result.PENDING -> if (timedOut) {
                probe.close()
                request.ready = true
            } else return
        }
        // The check is dropped once it is answered, so later ticks stop polling.
        request.check = null
    }

    /**
     * Disconnects from the current world, showing the saving screen when it runs on a local
     * server and the progress screen otherwise.
     */
    private fun leave() {
        val mc = Minecraft.getInstance()
        // Read before the level disconnects, so the screen choice matches the world being left.
        val hostedHere = mc.isLocalServer
        mc.level?.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE)
        if (hostedHere) mc.disconnectWithSavingScreen() else mc.disconnectWithProgressScreen()
    }

    /** Whether it is safe to run the follow-up yet; there is nothing to wait for, so always. */
    private fun saved(): Boolean = true

    private fun connect(data: ServerData) {
        val mc = Minecraft.getInstance()
        ConnectScreen.startConnecting(TitleScreen(), mc, ServerAddress.parseString(data.ip), data, false, null)
    }
}
