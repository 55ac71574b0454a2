/*
 * Works out what the pause screen shows about the current session: whether it counts as paused,
 * plus a heading, name and detail line for the world or server. Both state() and place() branch on
 * singleplayer first, then on an active P2P session, then on LAN. For multiplayer, serverName
 * prefers the saved server list's name, found through savedName and cached in lookupKey and
 * lookupName, and falls back to a generic label rather than an address.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerList
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The server or world behind the open pause screen, formatted for display. */
object PauseWorld {

    private const val SEPARATOR = " \u00b7 "
    private const val GENERIC_SERVER = "Multiplayer server"

    // Memoises the last savedName lookup so the server list is not reloaded on every call.
    private var lookupKey: String? = null
    private var lookupName: String? = null

    private val singleplayer: Boolean get() = SocialHosting.singleplayer

    private val hosted: Boolean get() = P2PSessionManager.currentSessionId != null

    /**
     * Branch order matters: the paused check comes first, so a hosted world that the platform
     * reports as paused still shows "Game paused".
     */
    fun state(): PauseState {
        // A private singleplayer world counts as paused while this screen is open.
        val playerOpened = singleplayer
            && !(SocialHosting.lanOpen || hosted)
            && ClientPlatform.currentScreen() is OneClientPauseScreen
        return when {
            PausePlatform.gamePaused() || playerOpened -> PauseState(true, "Game paused", null)
            singleplayer && hosted -> PauseState(false, "Not paused", "Hosting for friends")
            singleplayer && SocialHosting.lanOpen -> PauseState(false, "Not paused", "Open to LAN")
            singleplayer -> PauseState(false, "Not paused", null)
            else -> PauseState(false, "Not paused", "Multiplayer")
        }
    }

    /**
     * runCatching plus orEmpty turns a missing game mode or any exception into "", which place()
     * then filters out as blank.
     */
    private fun gameMode(): String = runCatching {
        Minecraft.getInstance().gameMode?.playerMode?.shortDisplayName?.let { Platform.i18n().getUnformattedText(it) }
    }.getOrNull().orEmpty()

    private fun difficulty(): String = runCatching {
        Minecraft.getInstance().level?.difficulty?.displayName?.let { Platform.i18n().getUnformattedText(it) }
    }.getOrNull().orEmpty()

    private fun serverDetail(): String {
        val connection = Minecraft.getInstance().connection ?: return ""
        val players = connection.onlinePlayers.size
        // A missing player entry gives a ping of 0, and the next line leaves out the ms part
        // unless the ping is positive.
        val ping = connection.getPlayerInfo(ClientPlatform.localPlayerUuid())?.latency ?: 0
        val count = if (players == 1) "$players online" else "$players online"
        return if (ping > 0) "$count$SEPARATOR$ping ms" else count
    }

    /** What the list calls this server; never a raw address. */
    private fun serverName(): String {
        val server = Minecraft.getInstance().currentServer ?: return GENERIC_SERVER
        // LAN and Realm entries keep their own name with no address checks, falling back only when
        // it is null or blank.
        if (server.isLan || server.isRealm) {
            return server.name?.takeIf { it.isNotBlank() } ?: GENERIC_SERVER
        }
        val ip = server.ip?.trim().orEmpty()
        val current = server.name?.trim().orEmpty()
        // With addresses hidden, a saved name that is just the address is not shown.
        val hideAddress = Minecraft.getInstance().options.hideServerAddress
        // A saved name is dropped if it is a raw IP or, with addresses hidden, if it matches the
        // address, so the list cannot leak the address.
        val configured = savedName(ip, current)
            ?.takeUnless { PolyPlusRecentServers.isRawIp(it) }
            ?.takeUnless { hideAddress && it.equals(ip, ignoreCase = true) }
        if (configured != null) return configured
        return when {
            PolyPlusRecentServers.isDefaultName(current) -> GENERIC_SERVER
            PolyPlusRecentServers.isRawIp(current) -> GENERIC_SERVER
            current.equals(ip, ignoreCase = true) -> GENERIC_SERVER
            else -> current
        }
    }

    /**
     * The name given in the saved server list, keyed by address, with the current name
     * used to pick between entries that share one.
     */
    private fun savedName(ip: String, current: String): String? {
        if (ip.isEmpty()) return null
        val key = "$ip\n$current"
        if (key == lookupKey) return lookupName
        // The key is stored before loading, so a failed or empty lookup caches null and is not
        // retried until the address or the current name changes.
        lookupKey = key
        lookupName = runCatching {
            val list = ServerList(Minecraft.getInstance())
            list.load()
            val matches = (0 until list.size())
                .map(list::get)
                .filter { it.ip.trim().equals(ip, ignoreCase = true) && !PolyPlusRecentServers.isDefaultName(it.name) }
            (matches.firstOrNull { it.name.trim() == current } ?: matches.firstOrNull())?.name?.trim()
        }.getOrNull()
        return lookupName
    }

    fun place(): PausePlace {
        // ifBlank covers a name that PauseText.plain reduces to blank text.
        if (!singleplayer) return PausePlace("MULTIPLAYER", PauseText.plain(serverName()).ifBlank { GENERIC_SERVER }, serverDetail())
        val name = SocialHosting.worldName?.let(PauseText::plain)?.takeIf { it.isNotBlank() } ?: "World"
        val detail = listOf(gameMode(), difficulty()).map(PauseText::plain).filter(String::isNotBlank).joinToString(SEPARATOR)
        return when {
            // A hosted world shows player count and ping from serverDetail instead of game mode
            // and difficulty.
            hosted -> PausePlace("HOSTED WORLD", name, serverDetail())
            SocialHosting.lanOpen -> PausePlace("OPEN TO LAN", name, detail)
            else -> PausePlace("SINGLEPLAYER", name, detail)
        }
    }
}
