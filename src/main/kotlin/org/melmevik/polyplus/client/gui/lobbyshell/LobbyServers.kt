package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.client.server.LanServerDetection
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.contents.TranslatableContents
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.RecentServer
import org.melmevik.polyplus.client.featured.FeaturedServer
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.featured.normalizeServerAddress
import org.melmevik.polyplus.client.gui.serveredit.pingInto
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.gui.pausescreen.PauseText

class LobbyServers(private val minecraft: Minecraft) {
    @Volatile
    private var pinger = ServerStatusPinger()

    private var pings = SupervisorJob(PolyPlusClient.SCOPE.coroutineContext[Job])

    /**
     * Weak keys, so signatures for ServerData instances that are no longer referenced are dropped.
     */
    private val signatures = WeakHashMap<ServerData, Int>()

    private val watching = LinkedHashSet<ServerData>()

    /**
     * Starts closed, so a ping requested before open() is ignored.
     */
    @Volatile
    private var closed = true

    private val list = ServerList(minecraft)

    private val unsaved = HashMap<String, ServerData>()

    private var lanList: LanServerDetection.LanServerList? = null

    private var lanDetector: LanServerDetection.LanServerDetector? = null

    /**
     * No real revision should equal this, so the first comparison in tick() sees a change.
     */
    private var featuredRevision = Long.MIN_VALUE

    /** Bumped on every [rebuild]. */
    var revision by mutableIntStateOf(0)
        private set

    var saved by mutableStateOf(emptyList<ServerEntry>())
        private set

    var recent by mutableStateOf(emptyList<ServerEntry>())
        private set

    var lan by mutableStateOf(emptyList<ServerEntry>())
        private set

    /**
     * Recommended servers (non-sponsored), rebuilt from [FeaturedServers]
     * on open / refresh and whenever its revision changes.
     */
    var featured by mutableStateOf(emptyList<ServerEntry>())
        private set

    /** Sponsored servers, same source as [featured]. */
    var sponsored by mutableStateOf(emptyList<ServerEntry>())
        private set

    /** The first recent entry, or the first saved one when there are no recents. */
    var hero by mutableStateOf<ServerEntry?>(null)
        private set

    /**
     * Every manually pinned non-realm server, in the user's order, mirrored
     * from [PolyPlusRecentServers] and resolved to server rows.
     */
    var pinned by mutableStateOf(emptyList<ServerEntry>())
        private set

    /**
     * The raw pin payloads from [PolyPlusRecentServers.pinned], in the
     * user's order. [pinned] is the resolved server rows for the list; this
     * keeps the realm pins too, which [isRealmPinned] checks.
     */
    var pins by mutableStateOf(emptyList<RecentServer>())
        private set

    /**
     * Follows [ServerFolders.revision] so the shell re-lays-out the folder
     * groups whenever they change.
     */
    var folderRevision by mutableIntStateOf(ServerFolders.revision())
        private set

    /** A pending folder choose/create prompt. */
    var folderPrompt by mutableStateOf<FolderPrompt?>(null)

    val serverList: ServerList
        get() = list

    //region lifecycle

    /** (Re)load the saved list and recent servers, and start LAN detection. */
    fun open() {
        closed = false
        // A cancelled SupervisorJob cannot take new children, so each open() needs a fresh job and
        // pinger. The job is a child of the client scope's job, so one failing ping does not
        // cancel its siblings.
        pings = SupervisorJob(PolyPlusClient.SCOPE.coroutineContext[Job])
        pinger = ServerStatusPinger()
        watching.clear()
        list.load()
        unsaved.clear()
        lan = emptyList()
        rebuild()
        // Warm the remote featured list and build this session's rows.
        FeaturedServers.warmUp()
        rebuildFeatured()

        // The list is kept even if the detector fails to start, so tick() can still read it.
        val lanList = LanServerDetection.LanServerList()
        this.lanList = lanList
        try {
            val detector = LanServerDetection.LanServerDetector(lanList)
            detector.start()
            lanDetector = detector
        } catch (e: Throwable) {
            LOBBY_LOGGER.warn("Unable to start LAN server detection", e)
        }
    }

    fun close() {
        closed = true
        pings.cancel()
        lanDetector?.interrupt()
        lanDetector = null
        pinger.removeAll()
    }

    fun refresh() {
        close()
        open()
    }

    fun tick() {
        // Null when nothing changed since the last drain, so lan keeps its previous rows.
        lanList?.takeDirtyServers()?.let { drained ->
            lan = drained.map {
                ServerEntry(
                    ServerData(it.motd, it.address, ServerData.Type.LAN),
                    ServerKind.LAN,
                )
            }
        }
        pinger.tick()
        // Pick up any featured-list swap since the last build.
        if (FeaturedServers.revision() != featuredRevision) {
            rebuildFeatured()
        }
        // Catch folder changes made elsewhere.
        syncFolders()
        if (watching.isNotEmpty()) {
            // Each pinging entry is compared against its last signature every tick, so changes
            // made by the pinger reach the UI through a bump.
            watching.toList().forEach { checkChanged(it) }
            // checkChanged runs first, so the final transition out of PINGING is still bumped
            // before the entry stops being watched.
            watching.removeAll { it.state() != ServerData.State.PINGING }
        }
    }

    /** One eager ping for a visible/focused entry; resolved entries are skipped. */
    fun ping(data: ServerData) {
        // Only INITIAL entries are pinged, so a row that is already pinging or resolved is never
        // pinged twice. LAN rows are never pinged, and nothing is pinged before open() or after
        // close().
        if (closed || data.state() != ServerData.State.INITIAL || data.isLan()) return
        // The state is set and motd/status blanked on the calling thread, before the coroutine
        // starts, so the row shows as pinging right away and the bump redraws it.
        data.setState(ServerData.State.PINGING)
        data.motd = CommonComponents.EMPTY
        data.status = CommonComponents.EMPTY
        ServerRevisions.bump(data)
        watching.add(data)
        // Captured before launching so the coroutine can tell whether a refresh replaced the
        // pinger meanwhile.
        val owner = pinger
        PolyPlusClient.SCOPE.launch(pings + PING_DISPATCHER) {
            // The pinger is swapped on every open(), so a coroutine queued behind the five-slot
            // dispatcher may start after a close or refresh. Comparing with the captured owner
            // drops pings that belong to an older session.
            if (closed || owner !== pinger) return@launch
            owner.pingInto(
                data,
                { ClientPlatform.runOnMain { if (!closed) persist(data) } },
                { ServerRevisions.bump(data) },
            )
            // If the session closed or was replaced while pingInto ran, this owner is no longer
            // ticked or cleared by close(). Its connections are removed here instead.
            if (closed || owner !== pinger) owner.removeAll()
        }
    }

    //endregion

    //region rebuilding

    /** Recollect the saved, recent, pinned and featured rows. */
    fun rebuild() {
        saved = (0 until list.size()).map { i ->
            val data = list.get(i)
            // Remembers each instance's slot for the fast path in resolve(), which re-checks it
            // because the list may have changed since.
            SAVED_INDICES[data] = i
            ServerEntry(data, ServerKind.SAVED, savedIndex = i)
        }
        recent = PolyPlusRecentServers.recent().map { entryFor(it) }
        syncPins()
        hero = recent.firstOrNull() ?: saved.firstOrNull()
        // The saved addresses may have changed, so re-filter the featured rows.
        rebuildFeatured()
        revision += 1
    }

    /**
     * Rebuild the featured and sponsored rows from the current
     * [FeaturedServers] snapshot. Entries already in the saved list are left
     * out by normalized address.
     */
    private fun rebuildFeatured() {
        // Recorded before building so tick() does not rebuild the same revision again.
        featuredRevision = FeaturedServers.revision()
        val snapshot = FeaturedServers.snapshot()
        val now = System.currentTimeMillis()
        // Both sides go through normalizeServerAddress, so a saved entry and a featured one that
        // differ only in spelling of the address still match.
        val savedAddresses = saved.mapTo(HashSet()) { normalizeServerAddress(it.data.ip) }
        fun rows(servers: List<FeaturedServer>, kind: ServerKind) =
            servers
                .filter { normalizeServerAddress(it.address) !in savedAddresses }
                .map { ServerEntry(unsavedData(it.name, it.address), kind, featured = it) }
        featured = rows(snapshot.featuredServers(now), ServerKind.FEATURED)
        sponsored = rows(snapshot.sponsoredServers(now), ServerKind.SPONSORED)
    }

    /** Reload the saved list from disk and rebuild. */
    fun reload() {
        list.load()
        rebuild()
    }

    /** Same as [rebuild] but also flushes servers.dat, for call sites that wrote to it. */
    fun persistAndRebuild() {
        list.save()
        rebuild()
    }

    fun move(entry: ServerEntry, direction: Int) {
        // savedIndex is negative for entries outside the saved list, and those are not moved.
        val to = entry.savedIndex + direction
        if (entry.savedIndex < 0 || to !in 0 until list.size()) return
        list.swap(entry.savedIndex, to)
        persistAndRebuild()
    }

    /**
     * Drag-reorder: move [entry] to saved-list position [target], shifting the
     * entries in between like a classic insert. No-op for entries not in the
     * saved list. [target] clamps to the list bounds.
     */
    fun moveTo(entry: ServerEntry, target: Int) {
        val from = (0 until list.size()).firstOrNull { list.get(it) === entry.data } ?: return
        // The list is non-empty here because from was found, so the clamp range is valid.
        val to = target.coerceIn(0, list.size() - 1)
        if (from == to) return
        val moved = list.get(from)
        val step = if (to > from) 1 else -1
        var i = from
        // Shifts the entries between from and to one step towards from, then writes the moved
        // entry at to. Example: [A,B,C,D] with from=1, to=3 becomes [A,C,D,B].
        while (i != to) {
            list.replace(i, list.get(i + step))
            i += step
        }
        list.replace(to, moved)
        persistAndRebuild()
    }

    /** Swap [entry] with its neighbour [direction] steps away within its folder. */
    fun moveInFolder(entry: ServerEntry, direction: Int) {
        val siblings = folderSiblings(entry)
        val index = siblings.indexOfFirst { it.data === entry.data }
        val target = siblings.getOrNull(index + direction) ?: return
        // Both entries must sit in the saved list to be swapped.
        if (entry.savedIndex < 0 || target.savedIndex < 0) return
        list.swap(entry.savedIndex, target.savedIndex)
        persistAndRebuild()
    }

    /**
     * Folder drop: [entry] joins [folder] and is placed after [after] or
     * before [before], or after the folder's last other member when [toEnd].
     */
    fun drop(entry: ServerEntry, folder: String?, after: ServerEntry?, before: ServerEntry?, toEnd: Boolean) {
        if (ServerFolders.folderOf(entry.data.ip) != folder) {
            // Join the folder before reordering so the layout groups the
            // entry where it lands.
            ServerFolders.setFolder(entry.data.ip, folder.orEmpty())
        }
        // The anchor is re-found in the saved list by identity.
        val anchor = if (toEnd) {
            // The anchor is taken from the snapshot rebuilt before this drop, excluding the entry
            // itself, as the last saved entry now in the same folder.
            saved.lastOrNull {
                it.data !== entry.data &&
                    ServerFolders.folderOf(it.data.ip) == ServerFolders.folderOf(entry.data.ip)
            }
        } else (after ?: before)
        val from = savedIndexOf(entry.data)
        val to = if (anchor != null) savedIndexOf(anchor.data) else -1
        if (from >= 0 && to >= 0) {
            // Translate the anchor's saved index into the landing index
            // moveTo's remove-then-shift semantics expect. After-drops land
            // past the anchor.
            val landing = if (toEnd || after != null) {
                // After-drop: when moving down, the anchor shifts up one once the entry leaves, so
                // to already lands just past it. Example: [A,B,C,D], A after C gives from=0, to=2,
                // landing 2, result [B,C,A,D]. Moving up, D after A gives landing 1, result
                // [A,D,B,C].
                if (from < to) to else to + 1
            } else {
                // Before-drop: A before C in [A,B,C,D] gives landing 1, result [B,A,C,D].
                if (from < to) to - 1 else to
            }
            if (landing != from) moveTo(entry, landing)
        }
        // Also covers drops that change the folder but do not move the entry.
        syncFolders()
    }

    private fun savedIndexOf(data: ServerData): Int =
        (0 until list.size()).firstOrNull { list.get(it) === data } ?: -1

    /** Saved entries sharing [entry]'s current folder, in saved order. */
    fun folderSiblings(entry: ServerEntry): List<ServerEntry> {
        val folder = ServerFolders.folderOf(entry.data.ip)
        return saved.filter { ServerFolders.folderOf(it.data.ip) == folder }
    }

    /**
     * The current visual layout: featured rows, ungrouped saved servers, the
     * folder groups, then the remaining entries under [MORE_SERVERS].
     */
    fun layout(entries: List<ServerEntry>): ServerLayout {
        val saved = entries.filter { it.kind == ServerKind.SAVED }
        val groups = ServerFolders.layout(saved, { it.data.ip }, { it.data.getShownName() })
        val manual = ServerFolders.sort() == ServerFolders.Sort.CUSTOM

        if (groups.none { it.folder != null }) {
            // No stored folders: plain rows, re-ordered only when a sort mode
            // is active.
            if (!manual) {
                val ordered = groups.firstOrNull()?.items.orEmpty()
                val featuredRows = entries.filter { it.kind == ServerKind.FEATURED }
                val unsaved = entries.filter {
                    it.kind != ServerKind.FEATURED && it.kind != ServerKind.SAVED
                }
                return ServerLayout((featuredRows + ordered + unsaved).map { EntrySlot(it) }, true)
            }
            return ServerLayout(entries.map { EntrySlot(it) }, false)
        }

        val folderOrder = groups.mapNotNull { it.folder }
        val unsavedEntries = entries.filter {
            it.kind != ServerKind.FEATURED && it.kind != ServerKind.SAVED
        }
        val slots = buildList {
            // Featured rows stay above the folders; folders only group the
            // user's own saved servers.
            entries.filter { it.kind == ServerKind.FEATURED }.forEach { add(EntrySlot(it)) }
            groups.firstOrNull { it.folder == null }?.items?.forEach { add(EntrySlot(it)) }
            for (group in groups) {
                val name = group.folder ?: continue
                val collapsed = ServerFolders.isCollapsed(name)
                add(FolderSlot(name, group.items.size, collapsed, folderOrder))
                if (collapsed) continue
                group.items.forEach { add(EntrySlot(it, nested = true)) }
            }
            if (unsavedEntries.isNotEmpty()) {
                add(SectionSlot(MORE_SERVERS))
                unsavedEntries.forEach { add(EntrySlot(it)) }
            }
        }
        return ServerLayout(slots, true)
    }

    //endregion

    //region folders

    // Each change goes to ServerFolders, then folderRevision is synced so the
    // shell re-lays-out the groups.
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

    /** Reorder a folder band among its siblings. */
    fun moveFolder(folder: String, by: Int, order: List<String>) {
        ServerFolders.moveFolder(folder, by, order)
        syncFolders()
    }

    /** The folder sort mode in force. */
    val sort: ServerFolders.Sort get() = ServerFolders.sort()

    /** Switch the folder sort mode. */
    fun setSort(sort: ServerFolders.Sort) {
        ServerFolders.setSort(sort)
        syncFolders()
    }

    fun syncFolders() {
        val rev = ServerFolders.revision()
        // Assigned only on change, so an unchanged revision does not notify readers of the state.
        if (rev != folderRevision) folderRevision = rev
    }

    //endregion

    /** Add an unsaved [entry] to the saved list (and persist). */
    fun saveUnsaved(entry: ServerEntry) {
        // A hidden entry with this IP is restored instead of adding a second one.
        val revived = list.unhide(entry.data.ip)
        if (revived == null) list.add(entry.data, false)
        persistAndRebuild()
    }

    //region pinning

    /** Is [data] currently pinned? Matched by IP, ignoring case. */
    fun isPinned(data: ServerData): Boolean =
        pinned.any { it.data.ip.equals(data.ip, ignoreCase = true) }

    /** Room left for another manual pin (at most four). */
    fun canPin(): Boolean = pins.size < 4

    /** Pin (or unpin) [data]. */
    fun setPinned(data: ServerData, pin: Boolean) {
        PolyPlusRecentServers.setPinned(data.name, data.ip, pin)
        syncPins()
    }

    /** Is the realm with [id] currently pinned? */
    fun isRealmPinned(id: Long): Boolean =
        pins.any { it.isRealm && it.realm == id }

    /** Pin (or unpin) a [realm]. */
    fun setRealmPinned(realm: RealmEntry, pin: Boolean) {
        PolyPlusRecentServers.setRealmPinned(realm.id, realm.name, pin)
        syncPins()
    }

    /** Move the manual pin at [from] to position [to] (drag-reorder). */
    fun movePinned(from: Int, to: Int) {
        PolyPlusRecentServers.movePinned(from, to)
        syncPins()
    }

    fun setPinnedOrder(ips: List<String>) {
        PolyPlusRecentServers.setPinnedOrder(ips)
        syncPins()
    }

    /**
     * Sync [pins] + [pinned] from the pin payload list. Resolves each non-realm
     * pin to its saved entry or an unsaved one built from the stored name + ip.
     */
    private fun syncPins() {
        val raw = PolyPlusRecentServers.pinned()
        pins = raw
        pinned = raw.filterNot { it.isRealm }.map { entryFor(it) }
    }

    //endregion

    /**
     * The first [QUICK_ROWS] rows for the Servers sidebar: recents first, then
     * saved servers, deduplicated by address. [pinned] is put in front when it
     * is not already among them.
     */
    fun quickRows(pinned: ServerData?): List<ServerEntry> {
        // Recents come first, so for a duplicate address across both lists the recent row wins.
        // Addresses are compared case-insensitively.
        val candidates = (recent + saved).distinctBy { it.data.ip.lowercase() }
        val picked = candidates.take(QUICK_ROWS)
        if (pinned != null && picked.none { it.data.ip.equals(pinned.ip, ignoreCase = true) }) {
            // Trimmed again so the prepended row pushes out the last picked one. The result never
            // exceeds QUICK_ROWS.
            return (listOf(ServerEntry(pinned, ServerKind.UNSAVED)) + picked).take(QUICK_ROWS)
        }
        return picked
    }

    /** Swap a rebuilt, identical [old] ServerData for its stable instance. */
    fun resolve(old: ServerData): ServerData {
        if (old.isLan()) return old
        val i = SAVED_INDICES[old]
        // The cached index can be stale after a reorder or removal. It is trusted only when in
        // range and the entry there still has the same name and IP.
        if (i != null && i in 0 until list.size()) {
            val saved = list.get(i)
            if (saved != null && sameAs(saved, old)) return saved
        }
        // Fallback order: same name and IP among saved, then any row with the same IP, then a
        // shared unsaved instance.
        return saved.find { sameAs(it.data, old) }?.data
            ?: (saved + recent + featured + sponsored)
                .find { it.data.ip.equals(old.ip, ignoreCase = true) }?.data
            ?: unsavedData(old.name, old.ip)
    }

    private fun sameAs(a: ServerData, b: ServerData): Boolean =
        a.name == b.name && a.ip.equals(b.ip, ignoreCase = true)

    /** Stable [ServerData] for a curated [server] (one instance per IP). */
    fun dataFor(server: FeaturedServer): ServerData = unsavedData(server.name, server.address)

    //region internals

    private fun entryFor(server: RecentServer): ServerEntry {
        list.get(server.ip)?.let { saved ->
            val index = (0 until list.size()).firstOrNull { list.get(it) === saved } ?: -1
            return ServerEntry(
                saved,
                if (index >= 0) ServerKind.SAVED else ServerKind.UNSAVED,
                savedIndex = index,
            )
        }
        return ServerEntry(unsavedData(server.name, server.ip), ServerKind.UNSAVED)
    }

    /** One stable [ServerData] per IP, recent and pinned rows share state. */
    private fun unsavedData(name: String, ip: String): ServerData {
        val key = ip.lowercase()
        // Keyed by lowercased IP. The name from the first call is kept and later names are
        // ignored.
        return unsaved.getOrPut(key) { ServerData(name, ip, ServerData.Type.OTHER) }
    }

    private fun persist(data: ServerData) {
        list.save()
        ServerRevisions.bump(data)
    }

    private fun checkChanged(data: ServerData) {
        val signature = signature(data)
        // On first sight the previous value is null, so a newly watched entry is always bumped
        // once.
        val previous = signatures.put(data, signature)
        if (previous != signature) ServerRevisions.bump(data)
    }

    private fun signature(data: ServerData): Int {
        var result = data.state().ordinal
        // Identity hashes are used, so a newly assigned component object counts as a change even
        // when its text is equal.
        result = 31 * result + System.identityHashCode(data.motd)
        result = 31 * result + System.identityHashCode(data.status)
        result = 31 * result + data.ping.hashCode()
        result = 31 * result + (data.players?.online() ?: -1)
        result = 31 * result + (data.iconBytes?.contentHashCode() ?: 0)
        return result
    }

    //endregion

    companion object {
        /** Number of quick-launch rows. */
        const val QUICK_ROWS = 3

        /**
         * Section header inside [layout]'s grouped output, above the entries
         * that are neither saved nor featured.
         */
        private const val MORE_SERVERS = "More servers"

        /**
         * Status pings run on a small dedicated pool, so at most 5 pings are
         * in flight at once; extra ones queue until a worker frees up.
         */
        private val PING_DISPATCHER = Dispatchers.IO.limitedParallelism(5)

        /** [ServerData] → its index in [ServerList] while that index is still fresh. */
        private val SAVED_INDICES = WeakHashMap<ServerData, Int>()

        fun failed(data: ServerData): Boolean {
            // Counts an unreachable state, or a motd holding either connection-error translation
            // key, as a failed ping.
            if (data.state() == ServerData.State.UNREACHABLE) return true
            val key = (data.motd?.contents as? TranslatableContents)?.key
            return key == "multiplayer.status.cannot_connect" ||
                key == "multiplayer.status.cannot_resolve"
        }
    }
}

private const val AND_MORE_KEY = "multiplayer.status.and_more"

/**
 * The count covers only the leading run of EntrySlot items and stops at the first slot of any
 * other kind.
 */
internal fun List<ServerSlot>.withGroupHeader(label: String): List<ServerSlot> {
    val shown = takeWhile { it is EntrySlot }.size
    return listOf(GroupSlot(label, shown)) + this
}

internal val ServerData.shownName: String
    get() = PolyPlusRecentServers.listLabel(name, ip)

internal fun playerSample(data: ServerData): PlayerSample? {
    // LAN entries and failed pings get no sample. Only successful or incompatible pings carry
    // usable player data.
    if (data.isLan || LobbyServers.failed(data)) return null
    val ok = data.state() == ServerData.State.SUCCESSFUL || data.state() == ServerData.State.INCOMPATIBLE
    if (!ok) return null
    val counts = data.players ?: return null
    val names = (data.playerList ?: emptyList())
        // "and N more" ellipsis is not a player.
        .filterNot { part -> (part.contents as? TranslatableContents)?.key == AND_MORE_KEY }
        .map { PauseText.plain(it.string).trim() }
        .filter(String::isNotEmpty)
    // The count comes from the reported online total, so it can exceed the number of names listed.
    return PlayerSample(counts.online(), names)
}
