package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.network.Connection
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackSource
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.party.PartyScene
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * Fingerprints the player's selected resource packs, so a lobby scene can record the packs it was
 * made with and check whether the packs on this machine match them.
 */
internal object LobbyPacks {
    /** The id is `file/` followed by the pack's path inside the resource pack folder. */
    private const val FILE_PREFIX = "file/"
    private const val ZIP_SUFFIX = ".zip"
    private const val META_FILE = "pack.mcmeta"

    /** Bytes hashed at each end of an archive for a quick print. */
    private const val EDGE_BYTES = 65536L
    private const val MAX_DEPTH = 32
    private const val MAX_ENTRIES = 50000

    /** How long a directory print is trusted before it is read again. */
    private const val DIR_RECHECK_MS = 30_000L

    /** How long a file's stat is reused before it is checked again. */
    private const val STAT_RECHECK_MS = 2_000L

    private val JUNK_FILES = setOf("thumbs.db", "desktop.ini")
    private val FORMATTING = Regex("§.")

    private val prints = ConcurrentHashMap<String, Print>()
    private val glances = ConcurrentHashMap<String, Print>()
    private val stats = ConcurrentHashMap<String, Stat>()
    private val pending = ConcurrentHashMap<String, FutureTask<Print?>>()

    /** Keys someone asked about before their print was ready. */
    private val waiting = ConcurrentHashMap.newKeySet<String>()

    /** Set once a print that was waited on has landed. */
    private val settled = AtomicBoolean(false)

    /**
     * A single daemon thread of lowest priority builds prints one at a time and does not keep the
     * game process alive.
     */
    private val hasher = Executors.newSingleThreadExecutor { task ->
        Thread(task, "PolyPlus Lobby Packs").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    /**
     * Null until the first changed() call.
     */
    private var lastStack: List<String>? = null

    /**
     * Compose state, so each bump recomposes readers.
     */
    var revision by mutableIntStateOf(0)
        private set

    fun activeIds(): List<String> = selected().map { it.id }

    /**
     * Polled: reports whether the selected stack changed, or a print that was waited on arrived,
     * since the last call.
     */
    fun changed(): Boolean {
        val stack = activeIds()
        val previous = lastStack
        lastStack = stack
        // Newly selected packs are printed in the background.
        if (previous != stack) {
            // Only packs backed by an existing file are prefetched.
            stack.forEach { id -> fileOf(id)?.takeIf(File::exists)?.let { prefetch(it, key(it)) } }
        }
        // getAndSet clears the flag so each landed print is reported once.
        val ready = settled.getAndSet(false)
        // The first observation replaces nothing, so it does not invalidate.
        if (previous != null && (previous != stack || ready)) {
            revision++
            return true
        }
        return false
    }

    fun record(ids: Collection<String>): List<LobbyScenePack> = ids.map { id ->
        val file = fileOf(id)
        val current = file?.let { print(it) }
        // A directory's size is not recorded.
        val length = if (file?.isDirectory == true) 0L else (current?.size ?: 0L)
        // Packs not under the pack folder get an empty hash, size 0 and format 0.
        LobbyScenePack(id, title(id), length, current?.hash.orEmpty(), current?.format ?: 0, current?.full.orEmpty())
    }

    /**
     * Why the packs selected on this machine cannot show a scene made with [packs] on [version],
     * or `null` if they can.
     */
    fun problem(packs: List<LobbyScenePack>, version: String): String? {
        if (packs.isEmpty()) return null
        // A different game version is reported before any pack is checked.
        if (version.isNotEmpty() && version != PartyScene.mcVersion) return "Made with ${packs.first().name} on $version"

        val stack = selected()
        // An index of -1 marks a needed pack that is not selected.
        val found = packs.map { need -> stack.indexOfFirst { same(need, it.id) } }

        // The first needed pack that is missing decides the message.
        found.indices.firstOrNull { found[it] < 0 }?.let { return reason(packs[it]) }

        // Other packs may sit between the needed ones, so only their relative order is checked.
        for (i in 1 until found.size) {
            if (found[i] < found[i - 1]) return "Needs ${packs[i].name} above ${packs[i - 1].name}"
        }

        // A pack of their own above the needed ones would cover the scene.
        stack.indices.lastOrNull { it > found.last() && it !in found }
            ?.let { return "Turn off ${title(stack[it].id)} to use this scene" }
        return null
    }

    fun write(packs: List<LobbyScenePack>): ListTag = ListTag().also { tag ->
        packs.forEach {
            tag.add(CompoundTag().apply {
                putString("id", it.id)
                putString("name", it.name)
                putLong("size", it.size)
                putString("hash", it.hash)
                putInt("format", it.format)
                // Omitted when no full hash is known.
                if (it.fullHash.isNotEmpty()) putString("full_hash", it.fullHash)
            })
        }
    }

    /**
     * Absent keys read as empty or 0, so a missing full_hash becomes an empty string.
     */
    fun read(list: ListTag): List<LobbyScenePack> = list.compounds().map {
        LobbyScenePack(
            it.getStringOr("id", ""), it.getStringOr("name", ""),
            it.getLongOr("size", 0L), it.getStringOr("hash", ""), it.getIntOr("format", 0),
            it.getStringOr("full_hash", ""),
        )
    }

    private fun reason(needed: LobbyScenePack): String {
        val have = installed(needed.id) ?: return "Needs ${needed.name} installed"
        // A pack the repository still lists can have lost its file. A null stat key means no file
        // exists.
        val missing = fileOf(needed.id)?.let { stat(it).key == null } == true
        if (missing) return "Needs ${needed.name} installed"
        return when {
            !same(needed, have.id) -> "Needs the version of ${needed.name} it was made with"
            !have.supported -> "${needed.name} doesn't support this version"
            else -> "Turn on ${needed.name} to use this scene"
        }
    }

    /**
     * Whether the pack [id] on this machine matches [needed]. The full print is built on the
     * worker thread; until it exists, a quick glance at the file is compared instead.
     */
    private fun same(needed: LobbyScenePack, id: String): Boolean {
        if (needed.hash.isEmpty()) return needed.id == id
        val file = fileOf(id) ?: return false
        val now = stat(file)
        val key = now.key ?: return false
        var print = fresh(prints, key)
        if (print == null) {
            // The key is marked before prefetching so the worker's finally block sees it and
            // raises settled. If the print landed meanwhile, the mark is dropped.
            waiting += key
            prefetch(file, key)
            print = fresh(prints, key)
            if (print != null) waiting -= key
        }
        val done = print
        // This shape of entry compares its hash with the directory's listing hash and total size.
        // It counts as a match until the full print exists.
        if (now.directory && needed.size > 0L && needed.fullHash.isEmpty()) {
            return done == null || done.full == needed.hash && done.size == needed.size
        }
        // Falls back to a glance, whose hash equals the full print's hash: the manifest hash for a
        // directory, the edge hash for an archive.
        val seen = done ?: glance(file, key) ?: return false
        // A recorded size of 0 (always so for directories) skips the size check.
        if (seen.hash == needed.hash && (needed.size == 0L || needed.size == seen.size)) {
            // The full hash is compared only once a full print exists and the scene recorded one.
            return done == null || needed.fullHash.isEmpty() || done.full == needed.fullHash
        }
        return false
    }

    private fun title(id: String): String {
        // For example, "file/sub/§aCool.zip" becomes "Cool". § and the character after it are
        // removed.
        val name = id.removePrefix(FILE_PREFIX).substringAfterLast('/').removeSuffix(ZIP_SUFFIX)
        return FORMATTING.replace(name, "")
    }

    private fun fileOf(id: String): File? =
        if (id.startsWith(FILE_PREFIX)) File(directory(), id.removePrefix(FILE_PREFIX)) else null

    private fun print(file: File): Print? {
        if (!file.exists()) return null
        val key = key(file)
        // Runs the task on this thread. If the worker already holds this key's task, run() returns
        // at once and get() waits for it. A failed read gives null.
        return fresh(prints, key) ?: task(file, key).also { it.run() }.let { runCatching { it.get() }.getOrNull() }
    }

    private fun prefetch(file: File, key: String) {
        if (fresh(prints, key) == null && !pending.containsKey(key)) hasher.execute(task(file, key))
    }

    /** A cheap print: the manifest of a directory, or both ends of an archive. */
    private fun glance(file: File, key: String): Print? {
        return fresh(glances, key) ?: runCatching {
            if (file.isDirectory) {
                // A directory's key need not change when files inside it change, so its prints
                // expire. Archive prints never expire because their key carries length and
                // modification time.
                Print(0L, sha1(meta(file)), 0, "", System.currentTimeMillis() + DIR_RECHECK_MS)
            } else {
                RandomAccessFile(file, "r").use { d ->
                    Print(d.length(), edge(d), 0, "", Long.MAX_VALUE)
                }
            }
        }.onFailure { LOBBY_LOGGER.warn("Could not read resource pack {}", file.name, it) }.getOrNull()
            ?.also { glances[key] = it }
    }

    /**
     * A file that changes length or modification time gets a new key, so its old prints are no
     * longer found.
     */
    private fun key(file: File): String = "${file.path}|${file.length()}|${file.lastModified()}"

    private fun stat(file: File): Stat {
        val now = System.currentTimeMillis()
        val cached = stats[file.path]
        // A stat is reused for STAT_RECHECK_MS, so a deleted pack can still look present for up to
        // 2 seconds.
        if (cached != null && now < cached.until) return cached
        val exists = file.exists()
        val stat = Stat(if (exists) key(file) else null, exists && file.isDirectory, now + STAT_RECHECK_MS)
        stats[file.path] = stat
        return stat
    }

    private fun fresh(cache: Map<String, Print>, key: String): Print? {
        val cached = cache[key] ?: return null
        return cached.takeIf { System.currentTimeMillis() < it.until }
    }

    private fun task(file: File, key: String): FutureTask<Print?> {
        val task = FutureTask<Print?> {
            try {
                runCatching { read(file) }
                    .onFailure { LOBBY_LOGGER.warn("Could not read resource pack {}", file.name, it) }
                    .getOrNull()
                    ?.also { prints[key] = it }
            } finally {
                pending.remove(key)
                // Signals changed() only when someone waited on this key and the print succeeded.
                if (waiting.remove(key) && prints.containsKey(key)) settled.set(true)
            }
        }
        // When a task for this key is already pending, that one is returned and the new one is
        // dropped unrun, so a key is never read twice at once.
        return pending.putIfAbsent(key, task) ?: task
    }

    private fun read(file: File): Print {
        if (file.isDirectory) {
            val meta = meta(file)
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update(meta)
            var total = 0L
            var count = 0
            fun walk(dir: File, path: String, depth: Int) {
                if (depth > MAX_DEPTH) return
                // Children are sorted by name so the listing hash does not depend on listFiles
                // order. An unreadable directory is skipped.
                val children = dir.listFiles()?.sortedBy { it.name } ?: return
                for (child in children) {
                    // count is shared across the whole walk, so once MAX_ENTRIES files are counted
                    // every remaining branch stops.
                    if (count >= MAX_ENTRIES) return
                    // Hidden and junk files are skipped.
                    if (child.name.startsWith('.') || child.name.lowercase() in JUNK_FILES) continue
                    val rel = if (path.isEmpty()) child.name else "$path/${child.name}"
                    if (child.isDirectory) {
                        walk(child, rel, depth + 1)
                        continue
                    }
                    // File contents are not read. Each file adds only its relative path and length
                    // to the listing hash.
                    val length = child.length()
                    total += length
                    count++
                    digest.update("$rel\u0000$length\n".toByteArray(Charsets.UTF_8))
                }
            }
            walk(file, "", 0)
            // hash is the manifest hash, the same value glance() gives, so the two can be
            // compared.
            return Print(total, sha1(meta), format(meta), hex(digest.digest()), System.currentTimeMillis() + DIR_RECHECK_MS)
        }
        val digest = MessageDigest.getInstance("SHA-1")
        val (size, front) = RandomAccessFile(file, "r").use { d ->
            val front = edge(d)
            // edge() left the pointer at the end, so it is rewound before the full read.
            d.seek(0)
            val buffer = ByteArray(65536)
            while (true) {
                val read = d.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            d.length() to front
        }
        val format = runCatching { zippedFormat(file) }.getOrDefault(0)
        return Print(size, front, format, hex(digest.digest()), Long.MAX_VALUE)
    }

    /** Hashes the first and last [EDGE_BYTES] of the file. */
    private fun edge(d: RandomAccessFile): String {
        val end = d.length()
        // Short files are read whole at both ends. A 10,000-byte file is hashed twice in full. A
        // 100,000-byte file hashes bytes 0 to 65,535, then 34,464 to 99,999.
        val edge = ByteArray(minOf(EDGE_BYTES, end).toInt())
        val digest = MessageDigest.getInstance("SHA-1")
        d.seek(0)
        d.readFully(edge)
        digest.update(edge)
        d.seek(end - edge.size)
        d.readFully(edge)
        digest.update(edge)
        return hex(digest.digest())
    }

    /**
     * A missing manifest yields an empty array, for which format() gives 0.
     */
    private fun meta(dir: File): ByteArray =
        File(dir, META_FILE).takeIf { it.isFile }?.readBytes() ?: ByteArray(0)

    private fun sha1(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-1").digest(bytes))

    private fun zippedFormat(file: File): Int = ZipFile(file).use { zip ->
        zip.getEntry(META_FILE)?.let { entry -> zip.getInputStream(entry).use { format(it.readBytes()) } } ?: 0
    }

    /** The pack format from `pack.mcmeta`, or 0 if it can't be read. */
    private fun format(meta: ByteArray): Int = runCatching {
        val pack = PolyPlusClient.JSON.parseToJsonElement(String(meta, Charsets.UTF_8)).jsonObject.getValue("pack").jsonObject
        // pack_format wins over min_format. An array value gives its first element.
        val value = pack["pack_format"] ?: pack["min_format"] ?: return 0
        ((value as? JsonArray)?.first() ?: value).jsonPrimitive.int
    }.getOrDefault(0)

    private fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)

    private fun directory() = File(Minecraft.getInstance().gameDirectory, "resourcepacks")

    private fun selected(): List<Local> = Minecraft.getInstance().resourcePackRepository.selectedPacks
        .filter { !it.isRequired && !fromServer(it) }
        .map { it.local() }

    private fun installed(id: String) = Minecraft.getInstance().resourcePackRepository.getPack(id)?.local()

    private fun Pack.local() = Local(id, compatibility.isCompatible)

    private fun fromServer(pack: Pack): Boolean =
        pack.packSource == PackSource.SERVER || pack.packSource == PackSource.WORLD

    fun serverPackApplied(mc: Minecraft): Boolean = mc.resourcePackRepository.selectedPacks.any(::fromServer)

    fun connectionOf(mc: Minecraft): Connection? = mc.connection?.connection

    private class Local(val id: String, val supported: Boolean)

    private class Print(val size: Long, val hash: String, val format: Int, val full: String, val until: Long)

    private class Stat(val key: String?, val directory: Boolean, val until: Long)
}
