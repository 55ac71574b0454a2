/*
 * Builds the pause screen's status and place text from SocialHosting, P2PSessionManager and client
 * values. state() decides whether the world counts as paused and picks a status with an optional
 * note. place() picks a heading, a name and a detail line for singleplayer, hosted, LAN or server
 * play. Only the saved-name lookup cache persists between calls; everything else is read fresh.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_310
import net.minecraft.class_641
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Singleplayer/server facts shown on the pause screen. */
internal object PauseWorld {
    private const val SEPARATOR = " · "
    private const val GENERIC_SERVER = "Multiplayer server"

    private val singleplayer: Boolean get() = SocialHosting.singleplayer
    private val hosted: Boolean get() = P2PSessionManager.currentSessionId != null

    fun state(): PauseState {
        // A singleplayer world that is neither open to LAN nor hosted also counts as paused while
        // OneClientPauseScreen is showing, even if PausePlatform.gamePaused() is false.
        val paused = PausePlatform.gamePaused() ||
            (singleplayer && !SocialHosting.lanOpen && !hosted &&
                    ClientPlatform.currentScreen() is OneClientPauseScreen)
        // Branch order matters: paused beats everything, then multiplayer, then hosting before
        // LAN, so a hosted world that is also open to LAN reports "Hosting for friends".
        return when {
            paused -> PauseState(true, "Game paused", null)
            !singleplayer -> PauseState(false, "Not paused", "Multiplayer")
            hosted -> PauseState(false, "Not paused", "Hosting for friends")
            SocialHosting.lanOpen -> PauseState(false, "Not paused", "Open to LAN")
            else -> PauseState(false, "Not paused", null)
        }
    }

    /**
     * Any exception or null in the chain yields an empty string, which place() drops from the
     * detail line.
     */
    private fun gameMode(): String = runCatching {
        val mc = class_310.method_1551()
        mc.field_1761?.method_2920()?.method_32763()?.let(Platform.i18n()::getUnformattedText)
    }.getOrNull().orEmpty()

    private fun difficulty(): String = runCatching {
        val mc = class_310.method_1551()
        mc.field_1687?.method_8407()?.method_5463()?.let(Platform.i18n()::getUnformattedText)
    }.getOrNull().orEmpty()

    private fun serverDetail(): String {
        val mc = class_310.method_1551()
        val connection = mc.method_1562() ?: return ""
        val online = connection.method_2880().size
        // A missing entry gives ping 0, and a ping of 0 or less is omitted, so 3 players at 45 ms
        // gives "3 online · 45 ms" but ping 0 gives "3 online".
        val ping = connection.method_2871(ClientPlatform.localPlayerUuid())?.method_2959() ?: 0
        val players = if (online == 1) "1 online" else "$online online"
        return if (ping > 0) "$players$SEPARATOR$ping ms" else players
    }

    private fun serverName(): String {
        val mc = class_310.method_1551()
        val entry = mc.method_1558() ?: return GENERIC_SERVER
        // Entries where method_2994 or method_52811 holds skip all name filtering and use the
        // listed name unless it is blank.
        if (entry.method_2994() || entry.method_52811()) return entry.field_3752?.takeIf(String::isNotBlank) ?: GENERIC_SERVER

        val ip = entry.field_3761?.trim().orEmpty()
        val listed = entry.field_3752?.trim().orEmpty()
        val hideIp = mc.field_1690.field_1815
        // A saved name is rejected if it looks like a raw IP, or if hideIp is set and it equals
        // the address.
        savedName(ip, listed)?.takeIf {
            !PolyPlusRecentServers.isRawIp(it) && !(hideIp && it.equals(ip, ignoreCase = true))
        }?.let { return it }
        if (
            !PolyPlusRecentServers.isDefaultName(listed) &&
            !PolyPlusRecentServers.isRawIp(listed) &&
            !listed.equals(ip, ignoreCase = true)
        ) return listed
        return GENERIC_SERVER
    }

    /**
     * The last key and its result are cached together, including a null result, so a failed lookup
     * is retried only once the address or listed name changes.
     */
    private var lookupKey: String? = null
    private var lookupName: String? = null

    /** Looks up the saved server list name for [ip], caching the result per ip/name pair. */
    private fun savedName(ip: String, current: String): String? {
        if (ip.isEmpty()) return null
        val key = "$ip\n$current"
        if (key == lookupKey) return lookupName
        lookupKey = key
        lookupName = runCatching {
            val favorites = class_641(class_310.method_1551())
            favorites.method_2981()
            val saved = (0 until favorites.method_2984()).map { favorites.method_2982(it) }
            val sameIp = saved.filter {
                it.field_3761.trim().equals(ip, ignoreCase = true) &&
                    !PolyPlusRecentServers.isDefaultName(it.field_3752)
            }
            (sameIp.firstOrNull { it.field_3752.trim() == current } ?: sameIp.firstOrNull())?.field_3752?.trim()
        }.getOrNull()
        return lookupName
    }

    /** In singleplayer the detail line is mode · difficulty; on a server or a hosted world it is
     * the player/ping detail instead. */
    fun place(): PausePlace {
        if (!singleplayer) return PausePlace("MULTIPLAYER", serverName(), serverDetail())
        val name = SocialHosting.worldName ?: "World"
        // Blank parts are dropped, so one part gives no separator and none gives an empty detail.
        val detail = listOf(gameMode(), difficulty()).filter { it.isNotBlank() }.joinToString(SEPARATOR)
        return when {
            hosted -> PausePlace("HOSTED WORLD", name, serverDetail())
            SocialHosting.lanOpen -> PausePlace("OPEN TO LAN", name, detail)
            else -> PausePlace("SINGLEPLAYER", name, detail)
        }
    }
}
