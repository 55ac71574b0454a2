/*
 * Keeps pack-to-folder links in a JSON meta file inside each folder of a packs directory. metas
 * walks the folder tree in name order and yields each folder path with its meta file. read turns
 * the packIds arrays into a map from id to the first folder that owns it, while remap and unlink
 * hand rewrite a per-id transform that edits those arrays. Unreadable metas are skipped, and a
 * failed write only makes the Boolean result false while the remaining metas are still processed.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Reads and rewrites the `packIds` lists of the folder meta files under a packs dir.
 */
object PackLinks {
    private const val FILE = "packed_packs.folderpack.json"
    private const val KEY = "packIds"
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Pack id -> owning folder path, first meta in walk order wins. Ids that can't be linked
     * are skipped.
     */
    fun read(packDir: Path, maxDepth: Int): Map<String, String> {
        // The map keeps insertion order, and putIfAbsent leaves a duplicated id with the folder
        // found first, which the name-sorted walk makes repeatable.
        val lines = LinkedHashMap<String, String>()
        for ((path, file) in metas(packDir, maxDepth)) {
            // A meta that is missing or can't be parsed, or whose packIds is not an array, adds
            // nothing.
            val ids = readObject(file)?.get(KEY) as? JsonArray ?: continue
            for (element in ids) {
                if (!element.isJsonPrimitive) continue
                val id = element.asString
                if (linkable(id)) lines.putIfAbsent(id, path)
            }
        }
        return lines
    }

    /** Rename [renames] across every meta in this dir. Returns whether all were written. */
    fun remap(packDir: Path, maxDepth: Int, renames: Map<String, String>): Boolean =
        rewrite(packDir, maxDepth) { _, id -> renames[id] ?: id }

    /**
     * Strip ids from the metas that [links] says own them. Ids owned by another folder are
     * left alone.
     */
    fun unlink(packDir: Path, maxDepth: Int, links: Map<String, String>): Boolean =
        rewrite(packDir, maxDepth) { path, id -> id.takeIf { links[id] != path } }

    /**
     * Rejects relative/ ids and any file/ id with another slash after its five-character prefix:
     * file/a.zip passes, file/sub/a.zip does not.
     */
    private fun linkable(id: String): Boolean =
        !id.startsWith("relative/") && (!id.startsWith("file/") || id.indexOf('/', startIndex = 5) < 0)

    private fun rewrite(packDir: Path, maxDepth: Int, transform: (folder: String, id: String) -> String?): Boolean {
        var clean = true
        for ((path, file) in metas(packDir, maxDepth)) {
            val meta = readObject(file) ?: continue
            val ids = meta[KEY] as? JsonArray ?: continue
            val rewritten = JsonArray()
            var changed = false
            for (element in ids) {
                // Objects, arrays and JSON nulls are copied through untouched, and other
                // primitives are read as strings.
                val id = element.takeIf { it.isJsonPrimitive }?.asString
                if (id == null) {
                    rewritten.add(element)
                    continue
                }
                val next = transform(path, id)
                // A null result drops the id and also counts as a change.
                if (next != id) changed = true
                if (next != null) rewritten.add(next)
            }
            if (!changed) continue
            meta.add(KEY, rewritten)
            if (!write(file, meta)) clean = false
        }
        return clean
    }

    /** Every visible `pack.mcmeta`-free folder's meta, in walk order, as `folder path` -> file. */
    private fun metas(packDir: Path, maxDepth: Int): List<Pair<String, Path>> {
        val out = ArrayList<Pair<String, Path>>()
        val seen = HashSet<Path>()

        // Depth starts at 1 for packDir, so maxDepth 1 collects only the metas of its direct
        // subfolders and maxDepth 0 collects none.
        fun walk(dir: Path, relative: String, depth: Int) {
            if (depth > maxDepth) return
            val real = runCatching { dir.toRealPath() }.getOrNull() ?: return
            if (!seen.add(real)) return // followed a symlink into a cycle, or back up the tree
            val folders = runCatching {
                Files.list(dir).use { stream ->
                    stream.filter {
                        Files.isDirectory(it) && !it.fileName.toString().startsWith(".") && !PackFolders.forbidden(it)
                    }.filter { !Files.isRegularFile(it.resolve("pack.mcmeta")) }.toList()
                }
            }.getOrElse { emptyList() }
            // Sorting by name fixes the walk order that read depends on for first-wins.
            for (child in folders.sortedBy { it.fileName.toString() }) {
                val path = PackFolders.join(relative, child.fileName.toString())
                val file = child.resolve(FILE)
                if (Files.isRegularFile(file)) out.add(path to file)
                walk(child, path, depth + 1)
            }
            seen.remove(real) // sibling branches may legitimately revisit
        }

        walk(packDir, "", 1)
        return out
    }

    /**
     * Any I/O or parse error, or a top level that is not an object, gives null.
     */
    private fun readObject(path: Path): JsonObject? =
        runCatching { Files.newBufferedReader(path).use { JsonParser.parseReader(it) } }.getOrNull() as? JsonObject

    private fun write(target: Path, meta: JsonObject): Boolean {
        var temp: Path? = null
        return try {
            // The temp file sits beside the target, so the move stays on one file system and can
            // replace the target atomically where that is supported.
            val tmp = Files.createTempFile(target.toAbsolutePath().parent, target.fileName.toString(), ".tmp")
            temp = tmp
            Files.newBufferedWriter(tmp).use { gson.toJson(meta, it) }
            try {
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (e: Exception) {
            // temp is set before anything is written, so a partly written temp file is removed
            // too. A failure of this delete is ignored.
            temp?.let { leftover -> runCatching { Files.deleteIfExists(leftover) } }
            false
        }
    }
}
