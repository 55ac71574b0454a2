package org.melmevik.polyplus.client.gui.screens.packs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Reads and rewrites the `packIds` links that layout files (`packed_packs.folderpack.json`) in the
 * sub-folders of the pack folder keep. Only `packIds` is touched, so a file keeps its other keys.
 *
 * Writes are atomic (temp file beside the target, then an atomic move) so a crash or a full disk never
 * leaves the layout half-written.
 */
object PackLinks {
    private const val FILE = "packed_packs.folderpack.json"
    private const val KEY = "packIds"

    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * The linkable ids of all layout files, each mapped to the folder path of the first file that
     * lists it. Non-primitive entries are ignored.
     */
    fun read(packDir: Path, maxDepth: Int): Map<String, String> {
        val out = linkedMapOf<String, String>()
        metas(packDir, maxDepth).forEach { (path, file) ->
            val ids = readObject(file)?.get(KEY) as? JsonArray ?: return@forEach
            ids.forEach ids@{ el ->
                if (!el.isJsonPrimitive) return@ids
                val id = el.asString ?: return@ids
                // The first file in walk order keeps an id. Walk order is name order, with a
                // folder ahead of its sub-folders, so a shallower or alphabetically earlier folder
                // wins.
                if (linkable(id)) out.putIfAbsent(id, path)
            }
        }
        return out
    }

    /**
     * Renames links in place: each `packIds` entry whose id is a key of [renames] becomes its value.
     * False if any file couldn't be rewritten.
     */
    fun remap(packDir: Path, maxDepth: Int, renames: Map<String, String>): Boolean =
        rewrite(packDir, maxDepth) { _, id -> renames[id] ?: id }

    /**
     * Drops every `packIds` entry whose id [links] maps to the folder of the file listing it.
     * False if any file couldn't be rewritten.
     */
    fun unlink(packDir: Path, maxDepth: Int, links: Map<String, String>): Boolean =
        rewrite(packDir, maxDepth) { ownPath, id ->
            if (links[id] == ownPath) null else id
        }

    // Ids under `relative/` never qualify; `file/<name>` qualifies unless it nests a folder.
    private fun linkable(id: String): Boolean = !id.startsWith("relative/") &&
        (!id.startsWith("file/") || id.indexOf('/', 5) < 0)

    private fun rewrite(
        packDir: Path,
        maxDepth: Int,
        transform: (ownPath: String, id: String) -> String?
    ): Boolean {
        var ok = true
        // Absent or unreadable files, and files without a `packIds` array, are passed over without
        // failing the result.
        metas(packDir, maxDepth).forEach { (path, file) ->
            val obj = readObject(file) ?: return@forEach
            val ids = obj.get(KEY) as? JsonArray ?: return@forEach
            val out = JsonArray()
            var changed = false
            ids.forEach { el ->
                val id = if (el.isJsonPrimitive) el.asString else null
                if (id == null) {
                    out.add(el)
                    return@forEach
                }
                val next = transform(path, id)
                // Dropping an entry (null) counts as a change. An id mapped to itself does not, so
                // untouched files are never rewritten.
                if (next != id) changed = true
                if (next != null) out.add(next)
            }
            if (changed) {
                obj.add(KEY, out)
                // A failed write only clears the result. The remaining files are still processed.
                if (!write(file, obj)) ok = false
            }
        }
        return ok
    }

    /**
     * The layout files in the visible, non-pack sub-folders under the pack folder, with their folder
     * paths, walked in name order down to [maxDepth].
     */
    private fun metas(packDir: Path, maxDepth: Int): List<Pair<String, Path>> {
        val out = mutableListOf<Pair<String, Path>>()

        fun walk(dir: Path, prefix: String, depth: Int) {
            // Direct children of the pack folder are depth 1, so a [maxDepth] of 1 covers
            // top-level folders only and 0 covers none.
            if (depth > maxDepth) return
            // A folder that can't be listed counts as empty, so one unreadable folder doesn't end
            // the walk.
            val children = runCatching {
                Files.list(dir).use { s ->
                    s.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && !it.fileName.toString().startsWith(".") }
                        .filter { !Files.isRegularFile(it.resolve("pack.mcmeta")) }
                        .toList()
                }
            }.getOrDefault(emptyList())
            children.sortedBy { it.fileName.toString() }.forEach { child ->
                val path = PackFolders.join(prefix, child.fileName.toString())
                val meta = child.resolve(FILE)
                if (Files.isRegularFile(meta)) out += path to meta
                // Folders holding a `pack.mcmeta`, and symlinked folders, were filtered out above,
                // so the walk never descends into them.
                walk(child, path, depth + 1)
            }
        }

        walk(packDir, "", 1)
        return out
    }

    /** The file as an object, or null when it's absent, unreadable, or not a JSON object. */
    private fun readObject(path: Path): JsonObject? =
        runCatching { Files.newBufferedReader(path).use { JsonParser.parseReader(it) } }
            .getOrNull() as? JsonObject

    /**
     * Writes via a sibling temp file and a move (atomic where supported), so a crash or full disk
     * never leaves the layout file half-written. The temp file is removed on failure.
     */
    private fun write(target: Path, obj: JsonObject): Boolean {
        var temp: Path? = null
        return try {
            val dir = target.toAbsolutePath().parent
            // The temp file sits in the target's folder so the move stays on one file system and
            // can be atomic.
            temp = Files.createTempFile(dir, target.fileName.toString(), ".tmp")
            Files.newBufferedWriter(temp).use { gson.toJson(obj, it) }
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces the target, but another reader may briefly see no
                // file.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (_: Exception) {
            // Cleanup errors are ignored. The caller only learns that the write failed.
            temp?.let { runCatching { Files.deleteIfExists(it) } }
            false
        }
    }
}
