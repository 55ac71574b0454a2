package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.legacy.chat.TranslatableContents
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.RecentServer
import org.melmevik.polyplus.client.featured.FeaturedServer
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.featured.normalizeServerAddress
import org.melmevik.polyplus.client.gui.serveredit.pingInto
import org.melmevik.polyplus.client.lobby.LobbyCommonComponents
import org.melmevik.polyplus.client.lobby.LobbyLan
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.LobbyServerList
import org.melmevik.polyplus.client.lobby.LobbyServerPinger
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.Locale
import java.util.WeakHashMap
import org.melmevik.polyplus.client.gui.pausescreen.PauseText
import org.melmevik.polyplus.client.lobby.LobbyI18n

/**
 * Server data for the lobby home screen: the saved list, recent and pinned servers, featured
 * rows, LAN discovery and live pings.
 *
 * Composables observe the published lists and [revision]. [tick] checks every entry still
 * being pinged for a data change and bumps its [ServerRevisions] entry when one is seen,
 * dropping entries that have left `PINGING`.
 */
class LobbyServers(private val minecraft: Minecraft) {
    /**
     * This is read from ping coroutines on IO threads while open() replaces it on the caller's
     * thread.
     */
    @Volatile
    private var pinger = LobbyServerPinger()

    /** Parent job of all pings: [close] cancels running pings without touching the client scope. */
    private var pings = SupervisorJob(PolyPlusClient.SCOPE.coroutineContext[Job])

    /**
     * Signatures are kept per data object so tick can detect when a pinged entry changes.
     */
    private val signatures = WeakHashMap<LobbyServerData, Int>()

    private val watching = LinkedHashSet<LobbyServerData>()

    /** False while open, true after close. Guards pings against running after close. */
    @Volatile
    private var closed = true

    private val list = LobbyServerList(minecraft)

    /** Stable, unsaved data per address so featured and unsaved rows render and ping like any other server. */
    private val unsaved = HashMap<String, LobbyServerData>()

    private var lanList: LobbyLan.LanServerList? = null

    private var lanDetector: LobbyLan.LanServerDetector? = null

    /** [FeaturedServers.revision] at the last rebuild, compared in [tick] to pick up new data. */
    private var featuredRevision = Long.MIN_VALUE

    var revision by mutableIntStateOf(0)
        private set

    /** Every saved server in list order. [ServerEntry.savedIndex] maps back to the list. */
    var saved: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    var recent: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    var lan: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    var featured: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    var sponsored: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    /** The first recent server if there is one, else the first saved entry, else null. */
    var hero: ServerEntry? by mutableStateOf(null)
        private set

    /** Pinned servers in pin order, excluding realms. Realm pins live in [pins]. */
    var pinned: List<ServerEntry> by mutableStateOf(emptyList())
        private set

    /** The raw pinned records: servers and realms, in pin order. */
    var pins: List<RecentServer> by mutableStateOf(emptyList())
        private set

    /** Folder/sort revision (see [ServerFolders.revision]). */
    var folderRevision: Int by mutableIntStateOf(ServerFolders.revision())
        private set

    /** The open folder-name prompt, or null when closed. */
    var folderPrompt: FolderPrompt? by mutableStateOf(null)

    /** The underlying list. */
    val serverList: LobbyServerList get() = list

    fun open() {
        closed = false
        // The previous job was cancelled by close(), and children launched under a cancelled job
        // are cancelled at once, so each open needs a fresh one.
        pings = SupervisorJob(PolyPlusClient.SCOPE.coroutineContext[Job])
        // A fresh pinger per open is what makes the `owner !== pinger` checks tell stale pings
        // apart.
        pinger = LobbyServerPinger()
        watching.clear()
        list.load()
        unsaved.clear()
        // LAN rows are rebuilt from the new detector's results.
        lan = emptyList()
        rebuild()
        FeaturedServers.warmUp()
        rebuildFeatured()
        val detected = LobbyLan.LanServerList()
        lanList = detected
        try {
            val detector = LobbyLan.LanServerDetector(detected)
            detector.start()
            lanDetector = detector
        } catch (throwable: Throwable) {
            LOBBY_LOGGER.warn("Unable to start LAN server detection", throwable)
        }
    }

    /** Cancels running pings and stops LAN detection. */
    fun close() {
        closed = true
        pings.cancel()
        lanDetector?.interrupt()
        lanDetector = null
        // Pings that finish after this target the removed pinger, and ping() clears them out.
        pinger.removeAll()
    }

    fun refresh() {
        close()
        open()
    }

    fun tick() {
        // LAN rows are replaced only when the detector reports changed servers.
        lanList?.takeDirtyServers()?.let { servers ->
            lan = servers.map {
                ServerEntry(
                    LobbyServerData(it.motd, it.address, LobbyServerData.Type.LAN),
                    ServerKind.LAN,
                )
            }
        }
        pinger.tick()
        // This picks up featured data fetched since the last rebuild.
        if (FeaturedServers.revision() != featuredRevision) rebuildFeatured()
        // Keep a sort switch or folder edit from any GUI live.
        syncFolders()
        if (watching.isNotEmpty()) {
            watching.toList().forEach(::checkChanged)
            // This runs after checkChanged, so the change that takes an entry out of PINGING is
            // still bumped before the entry is dropped.
            watching.removeAll { it.state() != LobbyServerData.State.PINGING }
        }
    }

    fun ping(data: LobbyServerData) {
        // Only INITIAL data is pinged, so each entry is pinged at most once until its state
        // returns to INITIAL.
        if (closed || data.state() != LobbyServerData.State.INITIAL) return
        // LAN entries are never pinged.
        if (data.isLan) return
        data.setState(LobbyServerData.State.PINGING)
        // The old motd and status are cleared and the revision bumped, so the row redraws in its
        // pinging state immediately.
        data.motd = LobbyCommonComponents.EMPTY
        data.status = LobbyCommonComponents.EMPTY
        ServerRevisions.bump(data)
        watching += data
        val owner = pinger // A completion dispatched after [close] targets a dead pinger.
        // Pings run on the limited dispatcher under [pings], so close() cancels them.
        PolyPlusClient.SCOPE.launch(PING_DISPATCHER + pings) {
            // close() or a later open() may have run between launch and start. In that case owner
            // is no longer the current pinger and nothing is pinged.
            if (closed || owner !== pinger) return@launch
            pingInto(
                owner,
                data,
                { ClientPlatform.runOnMain { if (!closed) persist(data) } },
                { ServerRevisions.bump(data) },
            )
            // close() landed mid-flight: drop whatever slipped into the dead pinger.
            if (closed || owner !== pinger) owner.removeAll()
        }
    }

    /** Rebuilds saved, recent, pins, hero and featured from the list. */
    fun rebuild() {
        saved = (0 until list.size()).map { index ->
            SAVED_INDICES[list[index]] = index
            ServerEntry(list[index], ServerKind.SAVED, index)
        }
        recent = PolyPlusRecentServers.recent().map(::entryFor)
        syncPins()
        hero = recent.firstOrNull() ?: saved.firstOrNull()
        rebuildFeatured()
        revision += 1
    }

    /** Reloads the list and rebuilds. */
    fun reload() {
        list.load()
        rebuild()
    }

    /** Persists the list and rebuilds. */
    fun persistAndRebuild() {
        list.save()
        rebuild()
    }

    /** Swaps the saved entry with the list entry [direction] places away, if both exist. */
    fun move(entry: ServerEntry, direction: Int) {
        val target = entry.savedIndex + direction
        // Unsaved entries have a negative savedIndex and cannot move. A direction of -1 swaps with
        // the previous list entry.
        if (entry.savedIndex < 0 || target !in 0 until list.size()) return
        list.swap(entry.savedIndex, target)
        persistAndRebuild()
    }

    /** A drag drop to array index [target]: the other entries shift over to make room, order preserved. */
    fun moveTo(entry: ServerEntry, target: Int) {
        // The entry is found by identity, not by address, so two saved rows with equal data stay
        // distinct.
        val from = List(list.size()) { it }.firstOrNull { list[it] === entry.data } ?: return
        // The list has at least one entry here because from was found in it, so coerceIn always
        // gets a valid range.
        val to = target.coerceIn(0, list.size() - 1)
        if (from == to) return
        val element = list[from]
        val step = if (to > from) 1 else -1
        var i = from
        // This shifts each entry between from and to one step toward from, then writes the moved
        // element into the freed slot. With A,B,C,D, from=1 and to=3, the list goes to A,C,C,D,
        // then A,C,D,D, and finally A,C,D,B.
        while (i != to) {
            list.replace(i, list[i + step])
            i += step
        }
        list.replace(to, element)
        persistAndRebuild()
    }

    /** In-folder reorder: swap with the neighbouring folder sibling. */
    fun moveInFolder(entry: ServerEntry, direction: Int) {
        val siblings = folderSiblings(entry)
        val index = siblings.indexOfFirst { it.data === entry.data }
        val target = siblings.getOrNull(index + direction) ?: return
        // Siblings that are not in the saved list cannot be swapped.
        if (entry.savedIndex < 0 || target.savedIndex < 0) return
        list.swap(entry.savedIndex, target.savedIndex)
        persistAndRebuild()
    }

    /**
     * A drop lands the row in [folder] (null = ungrouped) relative to the drop row [after] /
     * [before]. With [toEnd] the row goes after the last other saved row of its folder.
     */
    fun drop(
        entry: ServerEntry,
        folder: String?,
        after: ServerEntry?,
        before: ServerEntry?,
        toEnd: Boolean,
    ) {
        // Assign the folder only on change.
        if (ServerFolders.folderOf(entry.data.ip) != folder) {
            ServerFolders.setFolder(entry.data.ip, folder.orEmpty())
        }
        val anchor = if (toEnd) {
            // The folder is read after setFolder above, so this matches rows in the entry's new
            // folder, excluding the entry itself.
            saved.lastOrNull { it.data !== entry.data && ServerFolders.folderOf(it.data.ip) == ServerFolders.folderOf(entry.data.ip) }
        } else {
            after ?: before
        }
        val moved = savedIndexOf(entry.data)
        val anchored = anchor?.let { savedIndexOf(it.data) } ?: -1
        // Nothing moves when either row is no longer in the list; the folder change still applies.
        if (moved >= 0 && anchored >= 0) {
            // Removing [moved] shifts [anchored] down by one; the drop side supplies the bias.
            val target = when {
                toEnd || after != null -> if (moved < anchored) anchored else anchored + 1
                else -> if (moved < anchored) anchored - 1 else anchored
            }
            if (target != moved) moveTo(entry, target)
        }
        syncFolders()
    }

    /** Index of [data] in the list by identity, or -1. */
    private fun savedIndexOf(data: LobbyServerData): Int {
        for (index in 0 until list.size()) {
            if (list[index] === data) return index
        }
        return -1
    }

    /** Saved entries under the same folder, in list order. */
    fun folderSiblings(entry: ServerEntry): List<ServerEntry> {
        val folder = ServerFolders.folderOf(entry.data.ip)
        return saved.filter { ServerFolders.folderOf(it.data.ip) == folder }
    }

    /**
     * Per-render layout snapshot over [entries]: sections and folder runs in the user's sort.
     * Only SAVED rows feed grouping. With no folders, custom sort keeps [entries] as they are.
     */
    fun layout(entries: List<ServerEntry>): ServerLayout {
        val saved = entries.filter { it.kind == ServerKind.SAVED }
        val groups = ServerFolders.layout(saved, { it.data.ip }, { getShownName(it.data) })
        val sorted = ServerFolders.sort() != ServerFolders.Sort.CUSTOM
        // With no named folder there is only the ungrouped group, so no folder slots are emitted.
        if (groups.none { it.folder != null }) {
            if (!sorted) return ServerLayout(entries.map { EntrySlot(it) }, false)
            // In a non-custom sort, saved rows follow the comparator order of the single group.
            val singleGroups = groups.firstOrNull()
            val ordered = singleGroups?.items.orEmpty()
            val featured = entries.filter { it.kind == ServerKind.FEATURED }
            val leftovers = entries.filter { it.kind != ServerKind.FEATURED && it.kind != ServerKind.SAVED }
            val slots = (featured + ordered + leftovers).map { EntrySlot(it) }
            return ServerLayout(slots, true)
        }
        val folderOrder = groups.mapNotNull { it.folder }
        val slots = buildList {
            // Featured first, then ungrouped saved rows, then folders, then "More servers".
            entries.filter { it.kind == ServerKind.FEATURED }.forEach { add(EntrySlot(it)) }
            groups.firstOrNull { it.folder == null }?.items?.forEach { add(EntrySlot(it)) }
            for (group in groups) {
                val folder = group.folder ?: continue
                val collapsed = ServerFolders.isCollapsed(folder)
                // Every folder slot carries the full folder order so the slot can move its folder
                // relative to the others.
                add(FolderSlot(folder, group.items.size, collapsed, folderOrder))
                if (!collapsed) group.items.forEach { add(EntrySlot(it, true)) }
            }
            val others = entries.filter { it.kind != ServerKind.FEATURED && it.kind != ServerKind.SAVED }
            if (others.isNotEmpty()) {
                add(SectionSlot(MORE_SERVERS))
                others.forEach { add(EntrySlot(it)) }
            }
        }
        return ServerLayout(slots, true)
    }

    fun setFolder(entry: ServerEntry, folder: String) {
        ServerFolders.setFolder(entry.data.ip, folder)
        syncFolders()
    }

    fun toggleFolder(folder: String) {
        ServerFolders.toggle(folder)
        syncFolders()
    }

    fun renameFolder(folder: String, to: String) {
        ServerFolders.renameFolder(folder, to)
        syncFolders()
    }

    fun deleteFolder(folder: String) {
        ServerFolders.deleteFolder(folder)
        syncFolders()
    }

    fun moveFolder(folder: String, by: Int, order: List<String>) {
        ServerFolders.moveFolder(folder, by, order)
        syncFolders()
    }

    fun setSort(sort: ServerFolders.Sort) {
        ServerFolders.setSort(sort)
        syncFolders()
    }

    /** Recomposes when grouping changes. */
    fun syncFolders() {
        val current = ServerFolders.revision()
        // The state is written only on change, so an unchanged revision causes no recomposition.
        if (current != folderRevision) folderRevision = current
    }

    /** Keeps an unsaved entry by writing it into the real list, then rebuilds. */
    fun saveUnsaved(entry: ServerEntry) {
        // A hidden saved server is unhidden instead of added again.
        if (list.unhide(entry.data.ip) != null) return persistAndRebuild()
        list.add(entry.data, false)
        persistAndRebuild()
    }

    // Pins for the quick-join rail. The cap is four pins, servers and realms together.

    /** True when a server with this address is pinned. */
    fun isPinned(data: LobbyServerData): Boolean = pinned.any { it.data.ip.equals(data.ip, ignoreCase = true) }

    /** True when another pin fits under the cap of four. */
    fun canPin(): Boolean = pins.size < 4

    /** Pins or unpins a server. */
    fun setPinned(data: LobbyServerData, pin: Boolean) {
        PolyPlusRecentServers.setPinned(data.name, data.ip, pin)
        syncPins()
    }

    /** True when the realm is pinned. */
    fun isRealmPinned(id: Long): Boolean = pins.any { it.isRealm && it.realm == id }

    /** Pins or unpins a realm by id + name. */
    fun setRealmPinned(realm: RealmEntry, pin: Boolean) {
        PolyPlusRecentServers.setRealmPinned(realm.id, realm.name, pin)
        syncPins()
    }

    /** Moves the pin at [from] to [to]. */
    fun movePinned(from: Int, to: Int) {
        PolyPlusRecentServers.movePinned(from, to)
        syncPins()
    }

    /** Applies an explicit pin order. */
    fun setPinnedOrder(ips: List<String>) {
        PolyPlusRecentServers.setPinnedOrder(ips)
        syncPins()
    }

    private fun syncPins() {
        pins = PolyPlusRecentServers.pinned()
        pinned = pins.filter { !it.isRealm }.map(::entryFor)
    }

    /**
     * The quick-join rail: up to [QUICK_ROWS] entries from recent then saved servers, deduped by
     * address. The optional [pinned] server is put at the top unless it is already among them.
     */
    fun quickRows(pinned: LobbyServerData?): List<ServerEntry> {
        // Recent rows come first, so when a server is both recent and saved, its recent entry is
        // the one kept.
        val rows = (recent + saved)
            .distinctBy { it.data.ip.lowercase(Locale.ROOT) }
            .take(QUICK_ROWS)
        if (pinned != null && rows.none { it.data.ip.equals(pinned.ip, ignoreCase = true) }) {
            // Putting the pinned server at the top pushes the last row out to stay at QUICK_ROWS.
            return (listOf(ServerEntry(pinned, ServerKind.UNSAVED)) + rows).take(QUICK_ROWS)
        }
        return rows
    }

    /**
     * Points [old] at the current data for the same server: the saved entry if there is one,
     * else any known entry with its address. Unknown servers fall back to the per-address cache.
     */
    fun resolve(old: LobbyServerData): LobbyServerData {
        if (old.isLan) return old
        // A cached index past the end of a shrunk list is ignored.
        SAVED_INDICES[old]?.takeIf { it in 0 until list.size() }?.let {
            val candidate = list[it]
            // The cached index may be stale; confirm it still holds the same server.
            if (candidate != null && sameAs(candidate, old)) return candidate
        }
        val inList = saved.firstOrNull { sameAs(it.data, old) }
            ?: (saved + recent + featured + sponsored).firstOrNull { it.data.ip.equals(old.ip, true) }
        return inList?.data ?: unsavedData(old.name, old.ip)
    }

    private fun sameAs(a: LobbyServerData, other: LobbyServerData): Boolean =
        a.name == other.name && a.ip.equals(other.ip, ignoreCase = true)

    /** The data behind a featured server's row. */
    fun dataFor(server: FeaturedServer): LobbyServerData = unsavedData(server.name, server.address)

    private fun entryFor(server: RecentServer): ServerEntry {
        val known = list.get(server.ip)
        if (known != null) {
            // Data returned for the address that is not found in the list by identity is treated
            // as unsaved.
            val index = (0 until list.size()).firstOrNull { list[it] === known } ?: -1
            return ServerEntry(known, if (index >= 0) ServerKind.SAVED else ServerKind.UNSAVED, index)
        }
        return ServerEntry(unsavedData(server.name, server.ip), ServerKind.UNSAVED)
    }

    private fun unsavedData(name: String, ip: String): LobbyServerData =
        unsaved.getOrPut(ip.lowercase(Locale.ROOT)) { LobbyServerData(name, ip, LobbyServerData.Type.OTHER) }

    private fun rebuildFeatured() {
        // Read before snapshot: a fetch landing between the two reads must re-trigger in [tick].
        featuredRevision = FeaturedServers.revision()
        val snapshot = FeaturedServers.snapshot()
        val now = System.currentTimeMillis()
        // Addresses are normalized on both sides, so a featured server the user already saved is
        // not listed twice.
        val savedAddresses = saved.mapTo(HashSet()) { normalizeServerAddress(it.data.ip) }
        featured = featuredRows(savedAddresses, snapshot.featuredServers(now), ServerKind.FEATURED)
        sponsored = featuredRows(savedAddresses, snapshot.sponsoredServers(now), ServerKind.SPONSORED)
    }

    private fun featuredRows(
        savedAddresses: HashSet<String>,
        servers: List<FeaturedServer>,
        kind: ServerKind,
    ): List<ServerEntry> = servers
        .filterNot { normalizeServerAddress(it.address) in savedAddresses }
        .map { ServerEntry(unsavedData(it.name, it.address), kind, featured = it) }

    private fun persist(data: LobbyServerData) {
        list.save()
        ServerRevisions.bump(data)
    }

    private fun checkChanged(data: LobbyServerData) {
        val signature = signature(data)
        // A null previous value means this is the first check for this data, so it always bumps.
        // The weak keys let data nobody references anymore drop out of the map.
        val previous = signatures.put(data, signature)
        if (previous == null || previous != signature) ServerRevisions.bump(data)
    }

    /**
     * The motd and status use identity hashes, so a new component object counts as a change even
     * when its text is equal. Icon bytes are hashed by content, and an absent player count
     * contributes -1.
     */
    private fun signature(data: LobbyServerData): Int {
        var hash = data.state().ordinal
        hash = hash * 31 + System.identityHashCode(data.motd)
        hash = hash * 31 + System.identityHashCode(data.status)
        hash = hash * 31 + data.ping.hashCode()
        hash = hash * 31 + (data.players?.online() ?: -1)
        hash = hash * 31 + (data.iconBytes?.contentHashCode() ?: 0)
        return hash
    }

    companion object {
        const val QUICK_ROWS = 3

        /**
         * At most five pings run at once on IO threads.
         */
        private val PING_DISPATCHER = Dispatchers.IO.limitedParallelism(5)

        /** Last known list index per saved data, used by [resolve]. */
        private val SAVED_INDICES = WeakHashMap<LobbyServerData, Int>()

        /** Section title above the rows that are neither featured nor saved. */
        private const val MORE_SERVERS = "More servers"

        /** True when the server is unreachable or its status says it could not connect or resolve. */
        fun failed(data: LobbyServerData): Boolean {
            if (data.state() == LobbyServerData.State.UNREACHABLE) return true
            // Failure is recognised by the translation key of the status text, not by its rendered
            // wording.
            val key = (data.motd?.contents as? TranslatableContents)?.key
            return key == "multiplayer.status.cannot_connect" || key == "multiplayer.status.cannot_resolve"
        }
    }
}

private const val AND_MORE_KEY = "multiplayer.status.and_more"

/**
 * puts a [GroupSlot] with [label] in front of the list, counting the leading entries as its size.
 */
fun List<ServerSlot>.withGroupHeader(label: String) = listOf(GroupSlot(label, takeWhile { it is EntrySlot }.size)) + this

// the label the server list shows for this server
val LobbyServerData.shownName: String
    get() = PolyPlusRecentServers.listLabel(name, ip)

/**
 * how many players are online and the names the entry lists, one per line, without the trailing
 * "and more" line. `null` on lan, on a failed ping, before the ping has resolved, and without player counts.
 */
fun playerSample(data: LobbyServerData): PlayerSample? {
    // lan entries and failed pings never carry a player count, so no sample is built for them.
    if (data.isLan || LobbyServers.failed(data)) return null
    // an incompatible server still answers the ping with its player count, so it is sampled like a
    // successful one.
    if (data.state() != LobbyServerData.State.SUCCESSFUL && data.state() != LobbyServerData.State.INCOMPATIBLE) return null
    val online = data.players?.online() ?: return null
    // a null field counts as no lines; lines are made plain and trimmed so they match the "and
    // more" text below.
    val lines = (data.entry.f_54272623 ?: "").split('\n').map(PauseText::plain).map(String::trim).filter(String::isNotEmpty)
    // the trailer counts the players beyond the other lines, e.g. 20 online with 10 names then the
    // trailer gives "and more" with 10.
    val sampled = if (lines.isNotEmpty() && lines.last() == PauseText.plain(LobbyI18n.get(AND_MORE_KEY, online - (lines.size - 1))).trim()) {
        lines.dropLast(1)
    } else {
        lines
    }
    return PlayerSample(online, sampled)
}
