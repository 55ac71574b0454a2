package org.melmevik.polyplus.client.launcher

import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor

/**
 * Repairs the game's Minecraft session when a server refuses the login. An expired session is
 * renewed once per join through the launcher's Microsoft account ([OneLauncherAccounts.refresh]) and
 * the join authenticates again with the new token; session servers that don't answer are waited out
 * a few times. When that gives up, the disconnected screen offers the player a refresh
 * ([createPrompt]). Play together ([prepareForJoin], [takeEndedAttempt], [reconnect]) makes a
 * failed join again with what its connect was given.
 */
object SessionRefresh {
    private val LOGGER = LogManager.getLogger("PolyPlus/SessionRefresh")

    /** How often one join waits for unavailable session servers, and how much longer each wait is. */
    private const val UNAVAILABLE_RETRIES = 2
    private const val UNAVAILABLE_DELAY_MS = 1_000L

    private const val INVALID_SESSION = "disconnect.loginFailedInfo.invalidSession"
    private const val SERVERS_UNAVAILABLE = "disconnect.loginFailedInfo.serversUnavailable"

    /** Why the last join's login failed, when the repair gave up. */
    enum class LoginFailure { INVALID_SESSION, SERVERS_UNAVAILABLE }

    @Volatile
    private var refreshed = false

    @Volatile
    private var waits = 0

    @Volatile
    private var failure: LoginFailure? = null

    /** One connect: what the connecting screen was opened with, so that the join can be made again. */
    class ConnectionAttempt(val parent: Screen?, val address: ServerAddress, val serverData: ServerData?, val quickPlay: Boolean, val transferState: net.minecraft.client.multiplayer.TransferState?)

    /** A connect that ended on the disconnected screen, and why its login failed (null: not for the login). */
    class EndedAttempt(val attempt: ConnectionAttempt, val failure: LoginFailure?)

    @Volatile
    private var attempt: ConnectionAttempt? = null

    @Volatile
    private var ended: EndedAttempt? = null

    /** The last ended login's failure, which the next join's preparation answers. */
    @Volatile
    private var lastFailure: LoginFailure? = null

    @Volatile
    private var preparing: Job? = null

    /** The connecting screen opens for [address]. */
    @JvmStatic
    fun onConnectStarted(parent: Screen?, address: ServerAddress, serverData: ServerData?, quickPlay: Boolean, transferState: net.minecraft.client.multiplayer.TransferState?) {
        attempt = ConnectionAttempt(parent, address, serverData, quickPlay, transferState)
        ended = null
    }

    /** The connect that last ended, handed out once. */
    fun takeEndedAttempt(): EndedAttempt? = ended.also { ended = null }

    /**
     * Prepares the session for a coming join, in the background: a session the last login had
     * refused is renewed first.
     */
    fun prepareForJoin(): Job = PolyPlusClient.SCOPE.launch {
        if (lastFailure == LoginFailure.INVALID_SESSION && refreshActive().getOrDefault(false)) lastFailure = null
    }.also { preparing = it }

    /** Whether no session preparation is running. */
    fun refreshSettled(): Boolean = preparing?.isActive != true

    /** Makes [attempt]'s connect again; false when it had no server to join. */
    fun reconnect(attempt: ConnectionAttempt): Boolean {
        val data = attempt.serverData ?: return false
        ConnectScreen.startConnecting(attempt.parent, Minecraft.getInstance(), attempt.address, data, attempt.quickPlay, attempt.transferState)
        return true
    }

    /** A join starts authenticating: it gets its own refresh and waits. */
    @JvmStatic
    fun beforeAuthenticate() {
        refreshed = false
        waits = 0
        failure = null
    }

    /** Whether the login failed because the session server refused the game's session. */
    @JvmStatic
    fun isInvalidSession(error: Component): Boolean = mentions(error, INVALID_SESSION)

    /** Whether the login failed because the session servers didn't answer. */
    @JvmStatic
    fun isServersUnavailable(error: Component): Boolean = mentions(error, SERVERS_UNAVAILABLE)

    private fun mentions(text: Component, key: String): Boolean {
        val contents = text.contents as? TranslatableContents
        return contents != null && (contents.key == key || contents.getArgs().any { it is Component && mentions(it, key) }) ||
            text.getSiblings().any { mentions(it, key) }
    }

    /**
     * Renews the session after the session server refused it; true when the join may try again
     * with the new one. Only the first refusal of a join is refreshed, and only a Microsoft account.
     */
    @JvmStatic
    fun refreshAfterRejection(): Boolean {
        if (refreshed) return false
        refreshed = true
        return refreshActive().onFailure { LOGGER.warn("Couldn't refresh the session: {}", it.message) }.getOrDefault(false)
    }

    /** Waits before the join tries the session servers again; false once the join has waited enough. */
    @JvmStatic
    fun retryAfterUnavailable(): Boolean {
        if (waits >= UNAVAILABLE_RETRIES) return false
        waits++
        Thread.sleep(UNAVAILABLE_DELAY_MS * waits)
        return true
    }

    /** The join gave up on a refused session. */
    @JvmStatic
    fun onInvalidSession() {
        failure = LoginFailure.INVALID_SESSION
        LOGGER.warn("The session server refused the session and it couldn't be refreshed")
    }

    /** The join gave up waiting for the session servers. */
    @JvmStatic
    fun onServersUnavailable() {
        failure = LoginFailure.SERVERS_UNAVAILABLE
        LOGGER.warn("The session servers didn't answer")
    }

    /**
     * The refresh the disconnected screen offers, after a login ended on a refused session that a
     * launcher Microsoft account can renew; null otherwise. Each such failure is offered once.
     */
    @JvmStatic
    fun createPrompt(): SessionRefreshPrompt? {
        // The disconnected screen ends the connect.
        attempt?.let { ended = EndedAttempt(it, failure) }
        attempt = null
        failure?.let { lastFailure = it }
        if (failure != LoginFailure.INVALID_SESSION) return null
        failure = null
        return activeAccount()?.takeIf { it.refreshable }?.let { SessionRefreshPrompt() }
    }

    private fun activeAccount(): OneLauncherAccounts.Account? = OneLauncherAccounts.list().firstOrNull { it.active }

    /**
     * Renews the active launcher account and makes its new token the game's session: false when
     * the game's account isn't one the launcher can renew, a failure when renewing fails.
     */
    internal fun refreshActive(): Result<Boolean> = runCatching {
        val account = activeAccount()?.takeIf { it.refreshable } ?: return@runCatching false
        OneLauncherAccounts.refresh(account.id)
        adopt(account.id)
        true
    }

    private fun adopt(id: UUID) {
        val stored = LauncherAccountStore.load().accounts.first { it.id == id.toString() }
        (Minecraft.getInstance() as MinecraftAccessor).`polyplus$setUser`(User(stored.username, id, stored.token))
    }
}
