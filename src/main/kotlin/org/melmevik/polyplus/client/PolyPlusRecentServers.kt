package org.melmevik.polyplus.client

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.language.I18n
import kotlinx.serialization.Serializable
import java.io.File

/**
 * Persists the servers the player has joined plus a small user-curated
 * pinned list, in a single kotlinx.serialization JSON file.
 */
object PolyPlusRecentServers {

    /**
     * Every field has a default, so a file missing any of them still decodes.
     */
    @Serializable
    private data class State(
        val recents: List<RecentServer> = emptyList(),
        val pinned: List<RecentServer> = emptyList(),
        val realmsCollapsed: Boolean = false,
    )

    private val file: File by lazy {
        File(Minecraft.getInstance().gameDirectory, "polyplus/recent_servers.json")
    }

    private val recents = mutableListOf<RecentServer>()
    private val pins = mutableListOf<RecentServer>()
    private var realmsCollapsed = false
    private var loaded = false

    private const val RECORDED_MAX = 32
    const val KIND_SERVER = "server"
    const val KIND_REALM = "realm"
    const val PINNED_MAX = 4

    private const val DEFAULT_NAME_KEY = "selectServer.defaultName"
    private const val DEFAULT_NAME = "Minecraft Server"
    private const val GENERIC_NAME = "Multiplayer server"

    /**
     * Key stored in the `ip` field of a pinned Realm entry, so Realm pins share
     * the same list as server pins.
     */
    fun realmKey(id: Long): String = "realm:$id"

    private fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so a missing or unreadable file is tried only once; on any failure
        // the lists stay empty and the next persist rewrites the whole file from them.
        loaded = true
        runCatching {
            if (file.exists()) {
                val state = PolyPlusClient.JSON.decodeFromString(State.serializer(), file.readText())
                recents.clear(); recents.addAll(state.recents)
                // Repeated ips, ignoring case, are dropped and only the first PINNED_MAX kept,
                // matching what the pin setters allow.
                pins.clear(); pins.addAll(state.pinned.distinctBy { it.ip.lowercase() }.take(PINNED_MAX))
                realmsCollapsed = state.realmsCollapsed
            }
        }
    }

    private fun persist() {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(
                PolyPlusClient.JSON.encodeToString(
                    State.serializer(),
                    State(recents.toList(), pins.toList(), realmsCollapsed),
                )
            )
        }
    }

    @Synchronized
    @JvmStatic
    fun record(name: String?, ip: String?) {
        val addr = ip?.trim().orEmpty()
        if (addr.isEmpty()) return
        ensureLoaded()
        val entry = RecentServer(name?.trim()?.ifEmpty { null } ?: addr, addr, System.currentTimeMillis())
        // Any earlier entry for the same address, ignoring case, is dropped so the newest join
        // sits first and each address appears once.
        recents.removeAll { it.ip.equals(addr, ignoreCase = true) }
        recents.add(0, entry)
        // Keeps at most RECORDED_MAX (32), dropping the oldest from the tail.
        while (recents.size > RECORDED_MAX) recents.removeAt(recents.lastIndex)
        persist()
    }

    @Synchronized
    fun recent(): List<RecentServer> { ensureLoaded(); return recents.toList() }

    @Synchronized
    fun pinned(): List<RecentServer> { ensureLoaded(); return pins.toList() }

    @Synchronized
    fun isPinned(ip: String?): Boolean {
        ensureLoaded()
        if (ip == null) return false
        return pins.any { it.ip.equals(ip.trim(), ignoreCase = true) }
    }

    /**
     * Pins this Realm. Elects out at [PINNED_MAX] total pins (combined with
     * server pins). [name] is the Realm's display name; pass null/blank to fall
     * back to a generic "Realm" label. Duplicate Realm IDs are rejected.
     */
    @Synchronized
    fun setRealmPinned(id: Long, name: String?, pinned: Boolean) {
        ensureLoaded()
        if (pinned) {
            // Realm and server pins share one cap; a full list silently ignores the request.
            if (pins.size >= PINNED_MAX) return
            if (pins.any { it.isRealm && it.realm == id }) return
            val label = name?.trim()?.ifEmpty { null } ?: "Realm"
            pins.add(RecentServer(label, realmKey(id), System.currentTimeMillis(), KIND_REALM, id))
        } else {
            // Nothing removed means nothing changed, so the file is not rewritten.
            if (!pins.removeAll { it.isRealm && it.realm == id }) return
        }
        persist()
    }

    @Synchronized
    fun isRealmPinned(id: Long): Boolean {
        ensureLoaded()
        return pins.any { it.isRealm && it.realm == id }
    }

    @Synchronized
    fun renameRealmPin(id: Long, name: String) {
        ensureLoaded()
        val idx = pins.indexOfFirst { it.isRealm && it.realm == id }
        // Unknown id, blank name or unchanged name skip the write.
        if (idx < 0 || name.isBlank() || pins[idx].name == name) return
        pins[idx] = pins[idx].copy(name = name)
        persist()
    }

    /** Persisted collapsed state of the Realms section. */
    @Synchronized
    fun realmsCollapsed(): Boolean { ensureLoaded(); return realmsCollapsed }

    @Synchronized
    fun setRealmsCollapsed(collapsed: Boolean) {
        ensureLoaded()
        if (realmsCollapsed == collapsed) return
        realmsCollapsed = collapsed
        persist()
    }

    @Synchronized
    fun canPin(): Boolean { ensureLoaded(); return pins.size < PINNED_MAX }

    @Synchronized
    fun setPinned(name: String?, ip: String?, pinned: Boolean) {
        val addr = ip?.trim().orEmpty()
        if (addr.isEmpty()) return
        ensureLoaded()
        if (pinned) {
            if (pins.size >= PINNED_MAX) return
            if (pins.any { it.ip.equals(addr, ignoreCase = true) }) return
            pins.add(RecentServer(name?.trim()?.ifEmpty { null } ?: addr, addr, System.currentTimeMillis()))
        } else {
            if (!pins.removeAll { it.ip.equals(addr, ignoreCase = true) }) return
        }
        persist()
    }

    @Synchronized
    fun movePinned(from: Int, to: Int) {
        ensureLoaded()
        // Out-of-range indices are ignored rather than thrown; to is the final position, e.g.
        // [A,B,C] with movePinned(0, 2) gives [B,C,A].
        if (from == to || from !in pins.indices || to !in pins.indices) return
        val item = pins.removeAt(from)
        pins.add(to, item)
        persist()
    }

    /**
     * Reorders [pins] to match [ips] (IPs in the desired order). Entries not in
     * [ips] keep their existing relative order at the tail. Matching is
     * case-insensitive.
     */
    @Synchronized
    fun setPinnedOrder(ips: List<String>) {
        ensureLoaded()
        val order = ips.map { it.trim().lowercase() }
        // sortedWith is stable, so pins not in ips (key Int.MAX_VALUE) keep their relative order
        // after the listed ones; e.g. pins [A,B,C] with ips [C] gives [C,A,B].
        val sorted = pins.sortedWith(compareBy { e ->
            val idx = order.indexOf(e.ip.trim().lowercase())
            if (idx >= 0) idx else Int.MAX_VALUE
        })
        // Data class equality compares entries, so an unchanged order skips the write.
        if (sorted == pins) return
        pins.clear()
        pins.addAll(sorted)
        persist()
    }

    /**
     * True when [name] is blank, the vanilla "Minecraft Server" placeholder, or
     * its localized form.
     */
    @JvmStatic
    fun isDefaultName(name: String?): Boolean {
        val n = name?.trim().orEmpty()
        if (n.isEmpty() || n.equals(DEFAULT_NAME, true)) return true
        // Localized vanilla default; an untranslated key never matches.
        val localized = runCatching { I18n.get(DEFAULT_NAME_KEY).trim() }.getOrNull()
        return localized != null && localized != DEFAULT_NAME_KEY && n.equals(localized, true)
    }

    /** A bare IPv4 / IPv6 address, optionally with a port. */
    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}(:\d+)?$""")
    /**
     * At least two colons are required, so a host:port name is never taken for IPv6; brackets, a
     * %zone suffix and a bracketed port are accepted.
     */
    private val IPV6 = Regex("""^\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[0-9a-zA-Z]+)?(]:\d+|])?$""")

    @JvmStatic
    fun isRawIp(address: String): Boolean {
        val h = address.trim()
        return IPV4.matches(h) || IPV6.matches(h)
    }

    /**
     * The multiplayer row label for a server: its name when it is a real one,
     * otherwise its hostname (unless server addresses are hidden), otherwise a
     * generic label. A raw IP is never returned.
     */
    @JvmStatic
    fun listLabel(name: String?, ip: String?): String {
        if (name != null && !isDefaultName(name) && !isRawIp(name)) return name.trim()
        val addr = ip?.trim().orEmpty()
        // If the option cannot be read, addresses count as shown.
        val hideAddr = runCatching { Minecraft.getInstance().options.hideServerAddress }.getOrDefault(false)
        // A raw IP is never shown; it falls through to GENERIC_NAME.
        if (addr.isNotEmpty() && !hideAddr && !isRawIp(addr)) return addr
        return GENERIC_NAME
    }
}
