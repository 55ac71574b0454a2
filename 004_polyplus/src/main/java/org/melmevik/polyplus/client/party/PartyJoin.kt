package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_64383605
import net.minecraft.unmapped.C_95462098
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.getCurrentServer
import org.melmevik.polyplus.client.lobby.getLevel
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.getSingleplayerServer
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.MinecraftServerAccessor

/** Joins a party destination, asking first when that would leave a running game. */
object PartyJoin {

    /** Where the player is, for the prompt's message. */
    enum class Here { SERVER, SINGLEPLAYER, HOSTING }

    /**
     * A join waiting on the player's OK.
     *
     * @param before Runs the moment the player confirms: the caller's bookkeeping, with none of
     * it done before.
     * @param after Runs once the game has closed.
     */
    class Pending(
        val target: String,
        val here: Here,
        /** The server this player is on, if any. */
        val address: String?,
        internal val server: LobbyServerData?,
        internal val before: () -> Unit,
        internal val after: () -> Unit,
    ) {
        /** [server]'s reachability check either resolved or was given up on. */
        var ready by mutableStateOf(server == null)
            internal set
        var problem by mutableStateOf<String?>(null)
            internal set
        internal var check: ServerCheck? = server?.let { ServerCheck(it.ip) }
        internal val openedAt = System.currentTimeMillis()
    }

    /** The prompt's current question, if one is open. */
    var pending by mutableStateOf<Pending?>(null)
        private set

    /** The confirmed join's [Pending.after], run once the game has closed. */
    private var leaving: (() -> Unit)? = null

    /** [leave] has run, so it is not run again. */
    private var left = false

    /** The integrated-server thread being waited on, if we are leaving one. */
    private var saving: Thread? = null

    /** When [saving] began. */
    private var savingSince = 0L

    /** Whether a world is loaded, not counting the lobby scene's terrain. */
    fun inWorld(): Boolean = ClientPlatform.inWorld() && !LobbyScene.terrainActive()

    /** Where the player is connected to, if anywhere. */
    fun serverAddress(): String? = Minecraft.m_20213497().getCurrentServer()?.f_01631523?.trim()

    /** Connects to the server in [data], asking first if a game is running. */
    fun server(data: LobbyServerData, before: () -> Unit = {}) {
        // With no game running there is nothing to close, so there is no prompt.
        if (!inWorld()) {
            before()
            connect(data)
            return
        }
        ask(
            Pending(
                target = data.ip,
                here = here(),
                address = serverAddress(),
                server = data,
                before = before,
            ) { connect(data) }
        )
    }

    /** Joins the world [name] through [join], asking first if a game is running. */
    fun world(name: String, join: () -> Unit) {
        if (!inWorld()) {
            join()
            return
        }
        ask(
            Pending(
                target = name,
                here = here(),
                address = serverAddress(),
                server = null,
                before = {},
            ) {
                ClientPlatform.setScreen(C_95462098())
                join()
            }
        )
    }

    /** Closes the current game and runs the join. */
    fun confirm() {
        val target = pending ?: return
        // A check that is still running or ended INCOMPATIBLE leaves ready false, so confirming
        // does nothing. A join that is already leaving cannot be replaced by a second confirm.
        if (!target.ready || leaving != null) return
        // The prompt closes before the caller's bookkeeping runs, and that bookkeeping runs before
        // tick starts leaving.
        pending = null
        target.before()
        LOGGER.info("Leaving this world to join {}", target.target)
        // This lets tick run leave for this join even if an earlier join set left.
        left = false
        // [tick] leaves the world and runs the join once it has saved.
        leaving = target.after
    }

    /** Dismisses the prompt without doing anything. */
    fun cancel() {
        pending?.check?.close()
        pending = null
    }

    /** Runs every client tick: polls the open check and finishes a confirmed join. */
    fun tick() {
        pending?.let { poll(it) }

        val open = leaving
        if (open != null) {
            // leave runs once per confirmed join. If it throws, the join is dropped before
            // rethrowing, so later ticks do not wait on it.
            if (!left) {
                left = true
                runCatching(::leave).onFailure {
                    leaving = null
                    throw it
                }
            }
            // With no integrated-server thread, saved() is true at once, so leaving a remote
            // server runs the join on the same tick.
            if (saved()) {
                leaving = null
                open()
            }
        }
    }

    private fun ask(pending: Pending) {
        // While a confirmed join is leaving, new requests are ignored. Otherwise the open prompt's
        // check is closed before it is replaced.
        if (leaving != null) return
        cancel()
        this.pending = pending
    }

    /** Where the player is, for the prompt. */
    private fun here(): Here {
        val mc = Minecraft.m_20213497()
        return when {
            // Without an integrated server, the player is treated as being on a remote server.
            mc.getSingleplayerServer() == null -> Here.SERVER
            P2PSessionManager.currentSessionId != null -> Here.HOSTING
            else -> Here.SINGLEPLAYER
        }
    }

    /** Advances [current]'s server check, marking it ready or noting why it cannot be joined. */
    private fun poll(current: Pending) {
        val running = current.check ?: return
        val result = running.poll()
        // The timeout counts from when the prompt was created. For example, a check still pending
        // 10 001 ms later is given up on.
        val waitedTooLong = System.currentTimeMillis() - current.openedAt > CHECK_TIMEOUT_MS
        when (result) {
            ServerCheck.Result.OK -> current.ready = true

            ServerCheck.Result.INCOMPATIBLE -> {
                val version = running.serverVersion.takeIf(String::isNotBlank)
                current.problem = if (version != null) {
                    "${current.target} needs Minecraft $version"
                } else {
                    "${current.target} needs another Minecraft version"
                }
            }

            else -> {
                // Still pending and not timed out yet: keep waiting
                if (result != ServerCheck.Result.UNREACHABLE && !waitedTooLong) return
                // UNREACHABLE or a timed-out check still marks the prompt ready, so the player can
                // join anyway. Only a check that is still PENDING needs closing here.
                if (result == ServerCheck.Result.PENDING) running.close()
                current.ready = true
            }
        }
        // Once the check has resolved, it is dropped so later ticks skip polling it. After
        // INCOMPATIBLE, the prompt stays unconfirmable until it is cancelled or replaced.
        current.check = null
    }

    /** Closes the world, remembering the integrated server's thread so its save can be waited on. */
    private fun leave() {
        val mc = Minecraft.m_20213497()
        val server = mc.getSingleplayerServer()
        // The thread is taken before the world is closed so its save can be awaited. It is null
        // when there is no integrated server, or when the server is not a MinecraftServerAccessor.
        saving = (server as? MinecraftServerAccessor)?.`polyplus$getThread`()
        savingSince = System.currentTimeMillis()

        mc.getLevel()?.m_99760164()
        mc.m_85741928(null)
        ClientPlatform.setScreen(C_64383605())
    }

    /** Whether the integrated server is done saving, or has been waited on for too long. */
    private fun saved(): Boolean {
        val worker = saving ?: return true
        // The join waits at most 30 s for the save. A thread still alive after 30_000 ms is no
        // longer waited on.
        if (worker.isAlive && System.currentTimeMillis() - savingSince < SAVE_TIMEOUT_MS) {
            return false
        }
        saving = null
        return true
    }

    /** Opens the connecting screen for [data]. */
    private fun connect(data: LobbyServerData) {
        val mc = Minecraft.m_20213497()
        ClientPlatform.setScreen(C_43496149(C_95462098(), mc, data.entry))
    }

    private val LOGGER: Logger = LogManager.getLogger()

    /** How long the server check may run before it is given up on. */
    private const val CHECK_TIMEOUT_MS = 10_000L

    /** How long [tick] waits for the integrated server to finish its final save. */
    private const val SAVE_TIMEOUT_MS = 30_000L

    /** Translation key of the level-saving message. */
    private const val SAVING_LEVEL = "menu.savingLevel"
}
