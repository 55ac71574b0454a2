package org.melmevik.polyplus.client.gui.screens.packs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_310
import net.minecraft.class_8580

/**
 * The folder side of the resource pack manager: which folders exist, what is in them, their
 * metadata from `folder.json` (description / visibility / icon), and the links between installed
 * packs and the folders they belong to.
 */
class PackFolders(private val session: PackSession) {
    /** folder path -> meta read from its folder.json. */
    private val metas = ConcurrentHashMap<String, PackFolderMeta>()

    /** folder path -> the subfolder names found on disk. See [listing]. */
    private val listings = ConcurrentHashMap<String, List<String>>()

    /** The installed-link graph (pack id -> folder), cached until cleared or rewritten. */
    @Volatile
    private var links: Map<String, String>? = null

    fun clear() {
        metas.clear()
        listings.clear()
        links = null
    }

    /** The folder this pack is linked from, if any. */
    fun linkedFolderOf(id: String): String? = links()[id]

    /**
     * Carries the link graph across a rename pass, so an install stays linked from a folder that
     * merely moved.
     */
    fun remapLinks(renames: Map<String, String>): Boolean =
        renames.isEmpty() || PackLinks.remap(session.packDir, MAX_DEPTH, renames)

    /** Forgets the folder links of the given packs. */
    fun unlink(ids: Collection<String>): Boolean {
        val current = links()
        val targets = ids.mapNotNull { id -> current[id]?.let { id to it } }.toMap()
        // With no linked ids there is nothing to write, so this reports success and keeps the
        // cache.
        if (targets.isEmpty()) return true
        // The cache is dropped before the write, so even a failed write forces a fresh read.
        links = null // drop the cache so the next read sees the write
        return PackLinks.unlink(session.packDir, MAX_DEPTH, targets)
    }

    private fun links(): Map<String, String> {
        links?.let { return it }
        // When links are off, the empty map is cached, so linkedFolderOf stays null until clear().
        val read = if (PackBridges.packedPacksLinks) PackLinks.read(session.packDir, MAX_DEPTH)
        else emptyMap()
        return read.also { links = it }
    }

    /**
     * The folders to show at [parent] ("" = the root): the folders implied by pack subpaths and the
     * directories on disk below it. Hidden folders are left out. Sorted by path.
     */
    fun children(all: List<PackItem>, parent: String): List<PackFolder> {
        val prefix = if (parent.isEmpty()) "" else "$parent/"
        // An item's `folder` is a subpath under the pack root; the first segment past [parent] is a
        // child folder at this level.
        // A scanned directory that is itself a known pack (id `file/<path>`) is not listed as a folder.
        val packIds = all.mapTo(HashSet()) { it.id }
        val names = linkedSetOf<String>()
        all.forEach {
            // The length check drops items sitting directly in [parent]. For example, parent "a"
            // with folder "a/b/c" yields "b".
            if (it.folder.startsWith(prefix) && it.folder.length > prefix.length)
                names += it.folder.substring(prefix.length).substringBefore('/')
        }
        names += listing(parent).filter { "file/$prefix$it" !in packIds }
        return names.map { name ->
            val path = "$prefix$name"
            val meta = meta(path)
            val packs = all.filter { it.folder == path || it.folder.startsWith("$path/") }
            // This counts packs whose link points at the exact folder they sit in, including packs
            // deeper in a subfolder.
            val autoAssign = packs.count { linkedFolderOf(it.id) == it.folder }
            PackFolder(path, name, meta.description, packs, autoAssign) to meta.hidden
        }.filterNot { it.second }.map { it.first }.sortedBy { it.path }
    }

    /**
     * Every folder path reachable on disk, walked depth-first, so a folder with no packs in it can
     * still be chosen.
     */
    fun allPaths(all: List<PackItem>): List<String> {
        val out = mutableListOf<String>()
        // Start from the real pack root so a link back to it is not walked as a second copy.
        val ancestors = HashSet<Path>().apply { runCatching { session.packDir.toRealPath() }.getOrNull()?.let(::add) }
        fun walk(parent: String) {
            // With MAX_DEPTH 6, a depth-6 folder is listed but not walked, so no path has more
            // than six segments.
            if (depthOf(parent) >= MAX_DEPTH) return
            children(all, parent).forEach {
                // A folder implied only by pack subpaths has no directory, so it is skipped and
                // never walked.
                val real = runCatching { dir(it.path)?.toRealPath() }.getOrNull() ?: return@forEach
                if (!ancestors.add(real)) return@forEach // resolves to a folder already on the current path
                out.add(it.path)
                walk(it.path)
                // The set holds only the current branch, so removing on the way back lets the same
                // real folder appear under two sibling branches; only true cycles are cut.
                ancestors.remove(real)
            }
        }
        walk("")
        return out
    }

    /** The packs that live directly in [parent] (not in a subfolder of it). */
    fun directPacks(items: List<PackItem>, parent: String): List<PackItem> = items.filter { it.folder == parent }

    /** Whether the folder still exists on disk. "" always does; anything else must be a directory. */
    fun exists(path: String): Boolean = path.isEmpty() || dir(path) != null

    /** The directory behind a folder path, or null when it is not one. */
    fun dir(path: String): Path? = runCatching { session.packDir.resolve(path) }.getOrNull()
        ?.takeIf { Files.isDirectory(it) }

    /**
     * A folder's image: the meta's `icon`, then `icon.png`, then `pack.png`, resolved against the
     * folder. Null when none is a regular file; the caller shows a default.
     */
    fun iconFile(path: String): Path? {
        val dir = dir(path) ?: return null
        val names = listOfNotNull(meta(path).icon, "icon.png", "pack.png")
        return names.asSequence().mapNotNull { runCatching { dir.resolve(it) }.getOrNull() }
            .firstOrNull { Files.isRegularFile(it) }
    }

    /**
     * The subdirectories of [parent] on disk, scanned once per folder and cached. Hidden entries,
     * directories that are packs themselves (own pack.mcmeta), forbidden symlinks and entries that
     * resolve back to an ancestor are left out.
     */
    private fun listing(parent: String): List<String> = listings.computeIfAbsent(parent) {
        val dir = when {
            parent.isEmpty() -> session.packDir
            else -> dir(parent) ?: return@computeIfAbsent emptyList() // a removed folder: nothing lies under it anymore
        }
        // Real paths of [parent] and each of its ancestors; an entry resolving to one of them would loop.
        val ancestors = generateSequence(parent) { it.substringBeforeLast('/', "").takeIf { p -> p != it } }.mapNotNull {
            runCatching { (if (it.isEmpty()) session.packDir else session.packDir.resolve(it)).toRealPath() }.getOrNull()
        }.toHashSet()
        runCatching {
            Files.list(dir).use { s ->
                s.filter { Files.isDirectory(it) && !it.fileName.toString().startsWith(".") }
                    .filter { !Files.isRegularFile(it.resolve("pack.mcmeta")) }
                    .filter { !forbidden(it) }
                    .filter { runCatching { it.toRealPath() !in ancestors }.getOrDefault(false) }
                    .map { it.fileName.toString() }
                    .toList()
            }
        }.getOrElse { emptyList() }
    }

    private fun meta(path: String): PackFolderMeta = metas.computeIfAbsent(path) { read(it) }

    private fun read(path: String): PackFolderMeta {
        val file = dir(path)?.resolve(PACK_MANAGER_META)?.takeIf { Files.isRegularFile(it) } ?: return EMPTY
        val json = runCatching {
            Files.newBufferedReader(file).use { JsonParser.parseReader(it) }
        }.getOrNull() as? JsonObject ?: return EMPTY
        return PackFolderMeta(
            description = json.string("description") ?: "",
            hidden = json.get("hidden")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            icon = json.string("icon"),
        )
    }

    /**
     * Objects, arrays and JSON null give null; numbers come back as their text.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        /** How deep folders may nest. */
        const val MAX_DEPTH = 6
        const val TOO_DEEP = "Folders can only go $MAX_DEPTH levels deep."

        private const val PACK_MANAGER_META = "folder.json"

        private val EMPTY = PackFolderMeta(description = "", hidden = false, icon = null)

        /** The most symlink hops followed before a chain is treated as a loop. */
        const val MAX_LINK_HOPS = 40

        /** Depth counts path segments: "" is depth 0 and the children of a folder are one deeper. */
        fun depthOf(path: String): Int = if (path.isEmpty()) 0 else path.count { it == '/' } + 1

        /** Whether a folder at this path may hold packs. */
        fun canHoldPacks(path: String): Boolean = depthOf(path) <= MAX_DEPTH

        /**
         * Keeping the parent below MAX_DEPTH puts the new folder at depth MAX_DEPTH at most, which
         * canHoldPacks still accepts.
         */
        fun canAddFolder(parent: String): Boolean = depthOf(parent) < MAX_DEPTH

        /** `file/rel/path` -> `rel/path`, or null for any other id. */
        fun relative(id: String): String? = if (id.startsWith("file/")) id.removePrefix("file/") else null

        /** The folder path containing a `file/…` item, or "" for a pack at the pack root. */
        fun folderOf(id: String): String = relative(id)?.substringBeforeLast('/', "") ?: ""

        /** The parent of a folder path ("a/b" -> "a", "a" -> ""). */
        fun parentOf(path: String): String = path.substringBeforeLast('/', "")

        /** The leaf name of a folder path. */
        fun nameOf(path: String): String = path.substringAfterLast('/')

        /**
         * Whether this entry must not be followed: a symlink chain the game's symlink validator
         * rejects at any hop, or one longer than [MAX_LINK_HOPS]. Any error also counts as forbidden.
         */
        fun forbidden(dir: Path): Boolean = runCatching {
            val validator: class_8580 = class_310.method_1551().method_52702()
            var hops = 0
            var link = dir
            while (Files.isSymbolicLink(link)) {
                // The count is checked before it grows, so 40 links are followed and the 41st
                // makes the chain forbidden.
                if (hops++ >= MAX_LINK_HOPS) return@runCatching true // a chain that long is a loop
                if (validator.method_52618(link).isNotEmpty()) return@runCatching true
                // A relative target resolves against the link's own directory, and an absolute
                // target replaces the path.
                link = link.resolveSibling(Files.readSymbolicLink(link))
            }
            false
        }.getOrDefault(true)

        /** [name] beneath [parent] (the path form: "" is the root). */
        fun join(parent: String, name: String): String = if (parent.isEmpty()) name else "$parent/$name"
    }
}
