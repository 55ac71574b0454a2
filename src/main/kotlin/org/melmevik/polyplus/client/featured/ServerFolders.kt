/*
 * Keeps, per server address, a folder name, along with the set of collapsed folders, a sort mode
 * and a custom folder order, all in one immutable State. The State is cached in memory and stored
 * as JSON under the game directory. Reads go through load, which decodes the file once and caches
 * the result. Each mutating method is synchronized, builds a new State with copy and hands it to
 * save. save replaces the cache, bumps revision and queues a file write on one background thread.
 * layout takes one snapshot of the state and delegates grouping and sorting to layoutBy.
 */
package org.melmevik.polyplus.client.featured

import java.io.File
import java.util.concurrent.Executors
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import kotlinx.serialization.Serializable

/**
 * Local multiplayer server folders, keyed by normalized server address so that differently
 * written addresses of the same server share one folder.
 */
object ServerFolders {
    private val logger = LogManager.getLogger("PolyPlus/ServerFolders")
    /**
     * A single thread runs queued writes one at a time in submission order, so the last saved
     * state is the last one written; the daemon flag keeps it from holding the process open.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PolyPlus server folders").apply { isDaemon = true }
    }
    @Volatile private var state: State? = null
    /**
     * Increases on every save, so a caller can compare a remembered value to tell whether anything
     * changed.
     */
    @Volatile private var revision = 0

    private val file: File
        get() = File(FabricLoader.getInstance().gameDir.toFile(), "polyplus/server_folders.json")

    @JvmStatic fun revision(): Int = revision

    @JvmStatic
    fun folderOf(address: String): String? = load().folders[normalizeServerAddress(address)]

    /**
     * Set (or clear, when [folder] is blank) the folder for [address]. Folder names that already
     * exist up to case are reused verbatim, so "pvp", "PvP", and "Pvp" can never coexist.
     */
    @JvmStatic
    @Synchronized
    fun setFolder(address: String, folder: String) {
        if (address.isBlank()) return
        val key = normalizeServerAddress(address)
        val current = load()
        val name = canonical(current, folder)
        // Covers clearing an address that has no folder (null equals null), so no write or
        // revision bump happens.
        if (current.folders[key] == name) return
        val folders = if (name == null) current.folders - key else current.folders + (key to name)
        // Moving the last server out of a folder leaves that name unused, and prune then drops it
        // from collapsed and folderOrder.
        save(prune(current.copy(folders = folders)))
    }
    @JvmStatic fun forget(address: String) = setFolder(address, "")

    /** Carries the folder of [from] over to the address [to]. */
    @JvmStatic
    @Synchronized
    fun moveAddress(from: String, to: String) {
        val folder = folderOf(from) ?: return
        // Both spellings map to the same key, so there is nothing to move; any folder the target
        // address already had is overwritten below.
        if (normalizeServerAddress(from) == normalizeServerAddress(to)) return
        val current = load()
        save(current.copy(folders = (current.folders - normalizeServerAddress(from)) + (normalizeServerAddress(to) to folder)))
    }

    @JvmStatic fun hasAny(): Boolean = load().folders.isNotEmpty()
    @JvmStatic fun names(): List<String> = load().folders.values.distinct()
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    @JvmStatic fun sort(): Sort = load().sort
    @JvmStatic
    @Synchronized
    fun setSort(sort: Sort) {
        val current = load()
        if (current.sort != sort) save(current.copy(sort = sort))
    }
    /**
     * Cycles CUSTOM, A_Z, Z_A and back to CUSTOM by taking the next ordinal modulo the entry
     * count.
     */
    @JvmStatic fun cycleSort() = setSort(Sort.entries[(sort().ordinal + 1) % Sort.entries.size])

    /**
     * Move a folder [by] slots within [shown] (the visible order). The new order is written
     * back in front of the untouched order of all other folders.
     */
    @JvmStatic
    @Synchronized
    fun moveFolder(folder: String, by: Int, shown: List<String>) {
        val from = shown.indexOf(folder)
        val to = from + by
        if (from < 0 || to !in shown.indices) return
        val order = shown.toMutableList()
        // Swaps the two slots: with shown [a, b, c], moving c by -1 gives from 2 and to 1, and
        // order becomes [a, c, b].
        order[from] = order[to]
        order[to] = folder
        val current = load()
        // Stored names not currently shown keep their relative order after the shown ones: a
        // stored [x, a] leaves rest [x], so [a, c, b, x] is saved.
        val rest = current.folderOrder.filterNot(order::contains)
        save(current.copy(folderOrder = order + rest))
    }

    @JvmStatic
    @Synchronized
    fun renameFolder(folder: String, to: String) {
        val current = load()
        val target = to.trim()
        if (target.isEmpty() || target == folder || folder !in current.folders.values) return
        // Renaming onto another existing folder (case aside) merges into it, never collides.
        val name = current.folders.values.firstOrNull { it != folder && it.equals(target, true) } ?: target
        // True when the name was case-adjusted to another folder or the exact target already
        // exists.
        val merging = name != target || name in current.folders.values
        // On a merge, the absorbed folder's collapsed flag and order slot are dropped, so the
        // destination keeps its own.
        save(current.copy(
            folders = current.folders.mapValues { if (it.value == folder) name else it.value },
            collapsed = if (folder in current.collapsed && !merging) current.collapsed - folder + name
                else current.collapsed - folder,
            folderOrder = if (merging) current.folderOrder - folder
                else current.folderOrder.map { if (it == folder) name else it },
        ))
    }

    @JvmStatic
    @Synchronized
    fun deleteFolder(folder: String) {
        val current = load()
        // Unassigns every server in the folder; prune then removes its collapsed flag and order
        // entry.
        save(prune(current.copy(folders = current.folders.filterValues { it != folder })))
    }

    /**
     * Groups [items] by folder and sorts per [sort()]. Ungrouped servers come first; within a
     * folder the chosen order applies, with the input order as tie-break.
     */
    @JvmStatic
    fun <T> layout(items: List<T>, address: (T) -> String, name: (T) -> String): List<Group<T>> {
        val current = load()
        return layoutBy(items, { current.folders[normalizeServerAddress(address(it))] }, name,
            current.sort, current.folderOrder)
    }

    /** Core of [layout], with the folder lookup, sort and folder order passed in. */
    internal fun <T> layoutBy(
        items: List<T>,
        folder: (T) -> String?,
        name: (T) -> String,
        sort: Sort,
        folderOrder: List<String>,
    ): List<Group<T>> {
        // Folders are keyed in order of first appearance, with null collecting servers that have
        // no folder.
        val byFolder = linkedMapOf<String?, MutableList<T>>()
        for (item in items) byFolder.getOrPut(folder(item)) { mutableListOf() }.add(item)
        val folders = byFolder.keys
            .filterNotNull()
            .let {
                when (sort) {
                    // Folders missing from folderOrder sort last at Int.MAX_VALUE; sortedBy is
                    // stable, so they keep first-appearance order.
                    Sort.CUSTOM -> it.sortedBy { key ->
                        folderOrder.indexOf(key).let { i -> if (i >= 0) i else Int.MAX_VALUE }
                    }
                    Sort.A_Z -> it.sortedWith(String.CASE_INSENSITIVE_ORDER)
                    Sort.Z_A -> it.sortedWith(String.CASE_INSENSITIVE_ORDER.reversed())
                }
            }
        // Custom keeps the input order of the servers within a folder.
        val byName = compareBy<T, String>(String.CASE_INSENSITIVE_ORDER, name)
        // Null is put first so ungrouped servers lead; mapNotNull skips it when there are none,
        // and only folders holding items get a group.
        return (listOf<String?>(null) + folders).mapNotNull { key ->
            byFolder[key]?.let { Group(key, layoutByOrdered(sort, byName, it)) }
        }
    }

    @JvmStatic fun isCollapsed(folder: String): Boolean = folder in load().collapsed
    @JvmStatic
    @Synchronized
    fun toggle(folder: String) {
        val current = load()
        save(current.copy(collapsed = if (folder in current.collapsed)
            current.collapsed - folder else current.collapsed + folder))
    }

    /**
     * Returns null for a blank name; otherwise it returns an existing name that matches ignoring
     * case, or else the trimmed input.
     */
    private fun canonical(current: State, folder: String): String? {
        val name = folder.trim()
        if (name.isEmpty()) return null
        return current.folders.values.firstOrNull { it.equals(name, true) } ?: name
    }

    private fun prune(next: State): State {
        val live = next.folders.values.toSet()
        return next.copy(collapsed = next.collapsed.filterTo(mutableSetOf(), live::contains),
            folderOrder = next.folderOrder.filter(live::contains))
    }

    private fun load(): State {
        state?.let { return it }
        // The second check under the lock stops two threads from both decoding the file.
        synchronized(this) {
            state?.let { return it }
            val loaded = runCatching {
                file.takeIf(File::isFile)?.readText()?.let {
                    PolyPlusClient.JSON.decodeFromString(State.serializer(), it)
                }
            }
            // A read or decode failure is logged and an empty State is cached, so the file is not
            // read again.
            loaded.exceptionOrNull()?.let { logger.warn("Could not read server folders", it) }
            return (loaded.getOrNull() ?: State()).also { state = it }
        }
    }

    private fun save(next: State) {
        // The cache changes before the write runs, so readers see the new state immediately.
        state = next
        revision++
        writer.execute {
            runCatching {
                val target = file
                target.parentFile?.mkdirs()
                // Writing to a temporary file first means a partial write never replaces the
                // stored file.
                val temp = File(target.parentFile, "${target.name}.tmp")
                temp.writeText(PolyPlusClient.JSON.encodeToString(State.serializer(), next))
                // If renaming over the existing file fails, it is deleted and the rename retried;
                // a second failure throws inside runCatching and is only logged.
                if (!temp.renameTo(target)) {
                    target.delete()
                    check(temp.renameTo(target)) { "Could not replace ${target.name}" }
                }
            }.onFailure { logger.warn("Could not save server folders", it) }
        }
    }

    private fun <T> layoutByOrdered(sort: Sort, byName: Comparator<T>, group: List<T>): List<T> =
        when (sort) {
            // Keeps the order the items were passed in.
            Sort.CUSTOM -> group
            Sort.A_Z -> group.sortedWith(byName)
            Sort.Z_A -> group.sortedWith(byName.reversed())
        }

    class Group<T>(@JvmField val folder: String?, @JvmField val items: List<T>)
    enum class Sort { CUSTOM, A_Z, Z_A }

    /**
     * Missing JSON keys fall back to these defaults when decoding; folders maps normalized
     * addresses to folder names.
     */
    @Serializable
    private data class State(
        val folders: Map<String, String> = emptyMap(),
        val collapsed: Set<String> = emptySet(),
        val sort: Sort = Sort.CUSTOM,
        val folderOrder: List<String> = emptyList(),
    )
}
