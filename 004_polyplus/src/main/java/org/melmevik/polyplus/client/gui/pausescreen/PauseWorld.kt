package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.lobby.LobbyServerList
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The pause overlay's live state.
 *
 * [place] is what the PLACE row shows; [state] says whether the game is
 * actually paused and, if not, why.
 */

internal object PauseWorld {
    private const val SEPARATOR = " · "

    private val singleplayer: Boolean get() = SocialHosting.singleplayer
    private val hosted: Boolean get() = P2PSessionManager.currentSessionId != null

    fun state(): PauseState {
        val paused = PausePlatform.gamePaused()
        // Our own pause screen over a plain singleplayer world, with no LAN and no hosted session,
        // counts as paused even when the platform reports it is not.
        if (paused || (singleplayer && !SocialHosting.lanOpen && !hosted && ClientPlatform.currentScreen() is OneClientPauseScreen)) {
            return PauseState(true, "Game paused", null)
        }
        return when {
            // Hosted is checked before LAN, so a hosted world that is also open to LAN reads
            // "Hosting for friends".
            singleplayer && hosted -> PauseState(false, "Not paused", "Hosting for friends")
            singleplayer && SocialHosting.lanOpen -> PauseState(false, "Not paused", "Open to LAN")
            singleplayer -> PauseState(false, "Not paused", null)
            else -> PauseState(false, "Not paused", "Multiplayer")
        }
    }

    private fun gameMode(): String = runCatching {
        val base = Minecraft.m_20213497()
        val cur = base.f_17639899?.m_01999747()?.toString()?.lowercase() ?: return@runCatching ""
        if (cur.isEmpty()) cur else cur.substring(0, 1).uppercase() + cur.substring(1)
    }.getOrDefault("")

    private fun difficulty(): String = runCatching {
        val base = Minecraft.m_20213497()
        val opt = base.f_26407825?.m_94969461()?.m_23914452() ?: return@runCatching null
        Platform.i18n().getUnformattedText(C_38554624.m_54126296(opt))
    }.getOrNull().orEmpty()

    /**
     * The multiplayer pause detail line: the player count, plus the local
     * player's latency when it is known.
     */
    private fun serverDetail(): String {
        val base = Minecraft.m_20213497()
        val handler = base.m_55181026() ?: return ""
        val players = handler.m_14477822().size
        val ping = handler.m_00890679(ClientPlatform.localPlayerUuid())
            ?.m_77971615()?.takeIf { it > 0 }
        return buildString {
            // For example, 3 players at 42 ms gives "3 online · 42 ms".
            append(if (players == 1) "1 online" else "$players online")
            if (ping != null) append(SEPARATOR).append("$ping ms")
        }
    }

    /** Shown when no usable server name is known. */
    private const val GENERIC_SERVER = "Multiplayer server"

    // Last-resolved (ip, current) to avoid reloading the server list every frame.
    private var lookupKey: String? = null
    private var lookupName: String? = null

    private fun serverName(): String {
        val base = Minecraft.m_20213497()
        val data = base.m_73689431()
        if (data == null) return GENERIC_SERVER
        // When this flag is set, the stored name is used as is, or GENERIC_SERVER if it is blank.
        if (data.m_73763716()) return data.f_20279990?.takeIf { it.isNotBlank() } ?: GENERIC_SERVER
        val ip = data.f_01631523?.trim().orEmpty()
        val current = data.f_20279990?.trim().orEmpty()
        val hide = base.f_58088711.f_39380965
        val saved = savedName(ip, current)
        // A saved name wins unless it is a raw IP, or unless hide is set and the name is just the
        // IP.
        if (saved != null && !PolyPlusRecentServers.isRawIp(saved) && !(hide && saved.equals(ip, true))) return saved
        // Default names, raw IPs and the bare address all fall back to the generic label.
        if (PolyPlusRecentServers.isDefaultName(current) || PolyPlusRecentServers.isRawIp(current) || current.equals(ip, true)) return GENERIC_SERVER
        return current
    }

    /** The saved display name for [ip], matched case-insensitively on the trimmed IP and
     * skipping default names. An entry whose name also equals [current] is preferred over
     * other entries with the same IP. */
    private fun savedName(ip: String, current: String): String? {
        if (ip.isEmpty()) return null
        // Both ip and current form the key, so a change to either forces a reload.
        val key = "$ip\n$current"
        if (key == lookupKey) return lookupName
        // The key is stored before loading, so a failed load caches null and is not retried until
        // ip or current changes.
        lookupKey = key
        lookupName = runCatching {
            val list = LobbyServerList(Minecraft.m_20213497()).apply { load() }
            val matches = (0 until list.size()).map { list.get(it) }
                .filter { it.ip.trim().equals(ip, ignoreCase = true) && !PolyPlusRecentServers.isDefaultName(it.name) }
            (matches.firstOrNull { it.name.trim() == current } ?: matches.firstOrNull())?.name?.trim()
        }.getOrNull()
        return lookupName
    }

    fun place(): PausePlace {
        if (!singleplayer) return PausePlace(
            kicker = "MULTIPLAYER",
            // Server names are third-party text, so strip formatting before the pill draws it.
            name = PauseText.plain(serverName()).ifBlank { GENERIC_SERVER },
            detail = serverDetail(),
        )

        // A missing or blank world name shows "World".
        val name = SocialHosting.worldName?.let(PauseText::plain).orEmpty().ifBlank { "World" }
        // For example, "Creative · Hard"; blank parts are dropped so no separator dangles.
        val detail = listOf(gameMode(), difficulty())
            .map(PauseText::plain)
            .filter(String::isNotBlank)
            .joinToString(SEPARATOR)

        return when {
            // A hosted world shows player count and ping like a server, not game mode and
            // difficulty.
            hosted -> PausePlace("HOSTED WORLD", name, serverDetail())
            SocialHosting.lanOpen -> PausePlace("OPEN TO LAN", name, detail)
            else -> PausePlace("SINGLEPLAYER", name, detail)
        }
    }

}
