package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.class_2487
import net.minecraft.class_310
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.pow

/**
 * Stores captured lobby scenes and the index that describes them; disk writes run on one writer thread.
 */
object LobbySceneStore {
    private const val NAME_BYTES = 6
    private const val MAX_PER_WORLD = 4
    private const val MAX_TOTAL_BYTES = 16L * 1024 * 1024

    const val MAX_LABEL_LENGTH = 32

    /** Lowest factor the age decay can reach: old scenes keep at least 30% of their score. */
    private const val RECENCY_FLOOR = 0.30
    private const val DAY_MILLIS = 86_400_000.0
    private const val RECENCY_HALF_LIFE_DAYS = 14.0

    /** Shots closer than this horizontally count as the same spot. */
    private const val SAME_SPOT_BLOCKS = 48.0

    /**
     * One thread keeps disk writes ordered. As a daemon it does not keep the JVM alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PolyPlus lobby store").apply { isDaemon = true }
    }
    private val folder: Path get() = root.resolve("scenes")

    @Serializable
    private data class State(
        val scenes: List<LobbySceneEntry> = emptyList(),
        val capture: Boolean = true,
        /** Id of the scene the player pinned. */
        val pinned: String? = null,
        /** Remembered per-server allow choices, keyed by address. */
        val servers: Map<String, Boolean> = emptyMap(),
        /** Remembered scene-policy answers, keyed by address, holding a `ScenePolicy` name. */
        val serverPolicies: Map<String, String> = emptyMap(),
    )

    /** Scenes shipped with the mod, queued after the player's own. */
    private val BUNDLED: List<LobbySceneEntry> = listOf(
        bundled("snowy_village", "Snowy village", "minecraft:snowy_taiga", 18_000),
        bundled("desert_village", "Desert village", "minecraft:desert", 12_254),
        bundled("cherry_grove", "Cherry grove", "minecraft:cherry_grove", 3_358),
        bundled("lush_cave", "Lush cave", "minecraft:lush_caves", 6_000, "cave"),
    )

    private fun bundled(
        name: String,
        label: String,
        biome: String,
        clockTime: Long,
        profile: String = "outdoor",
    ): LobbySceneEntry = LobbySceneEntry(
        "bundled:$name",
        "$name.nbt.gz",
        "melmevik",
        label,
        biome,
        clockTime,
        0.0,
        0L,
        0L,
        0, 0, 0,
        "bundled",
        profile = profile,
    )

    /**
     * Compose state, so UI reading scenes or settings recomposes on change.
     */
    private var state by mutableStateOf(State())
    private var loaded = false

    private fun ensureLoaded() {
        if (loaded) return
        // This is set before reading, so a failed load is not retried on every access.
        loaded = true
        if (!Files.exists(indexFile)) return
        val text = runCatching { Files.readString(indexFile) }.getOrNull()
        runCatching {
            // A failed read is routed into the same salvage path as a failed parse.
            state = PolyPlusClient.JSON.decodeFromString(State.serializer(), text ?: error("unreadable"))
        }.onFailure {
            LOBBY_LOGGER.warn("Could not read the scene index", it)
            // Salvage what can still be trusted instead of looking like first contact.
            state = salvage(text)
            // The bad index is moved aside under a timestamped name, so the next index write does
            // not overwrite it.
            runCatching { Files.move(indexFile, indexFile.resolveSibling("scenes.json.bad-${System.currentTimeMillis()}")) }
                .onFailure { rename -> LOBBY_LOGGER.warn("Could not set the scene index aside", rename) }
        }
    }

    /** What the index still said, one field at a time. */
    private fun salvage(text: String?): State {
        val tree = runCatching { PolyPlusClient.JSON.parseToJsonElement(text ?: "").jsonObject }.getOrNull()
        // Each section decodes on its own, so one bad map does not cost the other.
        val servers = tree?.let { root -> section(root, "servers", Boolean.serializer()) }.orEmpty()
        val policies = tree?.let { root -> section(root, "serverPolicies", String.serializer()) }.orEmpty()
        // Capture stays on unless the index explicitly turned it off.
        val capture = runCatching { tree?.get("capture")?.jsonPrimitive?.boolean }.getOrNull() != false
        // Scenes and the pin are never salvaged; only settings survive.
        return State(capture = capture, servers = servers, serverPolicies = policies)
    }

    private fun <T> section(root: JsonObject, name: String, value: KSerializer<T>): Map<String, T>? =
        root[name]?.let { element ->
            runCatching { PolyPlusClient.JSON.decodeFromJsonElement(MapSerializer(String.serializer(), value), element) }.getOrNull()
        }

    /** Every collected scene, best ranked first. */
    val scenes: List<LobbySceneEntry>
        get() {
            ensureLoaded()
            // Rank depends on the current time, so the order can shift between calls.
            return state.scenes.sortedByDescending { rank(it) }
        }

    /** Scenes of the current data version that can be shown right now. */
    val usableScenes: List<LobbySceneEntry>
        get() = scenes.filter { it.dataVersion == LobbySnapshot.dataVersion && problem(it) == null }

    /** A usable scene by id, or null when it is gone or cannot be shown. */
    fun usableScene(id: String): LobbySceneEntry? =
        scenes.firstOrNull { it.id == id && it.dataVersion == LobbySnapshot.dataVersion && problem(it) == null }

    /** Current-version scenes that cannot be shown right now, with the reason. */
    val lockedScenes: List<Pair<LobbySceneEntry, String>>
        get() = scenes.filter { it.dataVersion == LobbySnapshot.dataVersion }
            .mapNotNull { entry -> problem(entry)?.let { entry to it } }

    val bundledScenes: List<LobbySceneEntry>
        get() = BUNDLED

    var captureEnabled: Boolean
        get() {
            ensureLoaded()
            return state.capture
        }
        set(value) {
            update { it.copy(capture = value) }
        }

    /** The player's standing choice, or null. A pin that points at nothing answers null. */
    var pinned: String?
        get() {
            ensureLoaded()
            val id = state.pinned ?: return null
            // A pin on a locked or missing scene answers null but stays stored, so it returns once
            // the scene is usable.
            return id.takeIf { wanted -> (usableScenes + BUNDLED).any { it.id == wanted } }
        }
        set(value) {
            update { it.copy(pinned = value) }
        }

    /** Why a scene cannot be used right now, or null when it can. */
    fun problem(entry: LobbySceneEntry): String? =
        LobbyPacks.problem(entry.packs, entry.gameVersion)

    fun serverChoice(address: String): Boolean? {
        ensureLoaded()
        return state.servers[serverKey(address)]
    }

    fun setServerChoice(address: String, allowed: Boolean?) {
        update { current ->
            current.copy(
                servers = if (allowed == null) current.servers - serverKey(address)
                else current.servers + (serverKey(address) to allowed),
            )
        }
    }

    fun serverPolicy(address: String): ServerApiProtocol.ScenePolicy {
        ensureLoaded()
        // An unknown policy name reads as UNSET.
        return state.serverPolicies[serverKey(address)]
            ?.let { name -> ServerApiProtocol.ScenePolicy.entries.firstOrNull { it.name == name } }
            ?: ServerApiProtocol.ScenePolicy.UNSET
    }

    fun rememberServerPolicy(address: String, policy: ServerApiProtocol.ScenePolicy) {
        // Nothing is written when the answer is unchanged, including UNSET for an address with no
        // stored answer.
        if (serverPolicy(address) == policy) return
        update { it.copy(serverPolicies = it.serverPolicies + (serverKey(address) to policy.name)) }
    }

    /**
     * A remembered refusal cancels a standing server opt-in,
     * and a remote DENY outranks everything.
     */
    fun serverAllows(address: String, policy: ServerApiProtocol.ScenePolicy): Boolean =
        serverChoice(address) != false && policy != ServerApiProtocol.ScenePolicy.DENY

    /** Party scenes first, then the pin or else the captured return scene, then the pool, bundles last. */
    fun queue(): List<LobbySceneEntry> {
        val usable = usableScenes
        val pin = pinned
        val forced = pin?.let { id -> (usable + BUNDLED).firstOrNull { it.id == id } }
        val first = forced ?: LobbyCapture.returnEntry()?.takeIf { problem(it) == null }
        // Party entries lead; local picks follow without duplicating them.
        val party = PartyScene.startEntries()
        // Bundled entries are compared by equality here, not by id.
        val chosen = listOfNotNull(first) + usable.filterNot { it.id == first?.id } + BUNDLED.filterNot { it == first }
        // When a party scene shares an id with a local pick, the party copy is kept.
        return party + chosen.filterNot { entry -> party.any { it.id == entry.id } }
    }

    /** Throws when the scene is missing or unreadable. */
    fun read(entry: LobbySceneEntry): class_2487 {
        // A root already held by the capture for this id is used first.
        LobbyCapture.takeRoot(entry.id)?.let { return it }
        // A party scene keeps its own path.
        if (entry.origin == "party") return LobbySnapshot.read(Path.of(entry.file))
        if (!entry.bundled) return LobbySnapshot.read(folder.resolve(entry.file))
        val stream = LobbySceneStore::class.java
            .getResourceAsStream(BUNDLED_ROOT + entry.file)
            ?: error("Missing bundled scene ${entry.file}")
        return stream.use { LobbySnapshot.read(it) }
    }

    /** Whether an automatic shot at this spot and score would be kept over the scenes already stored. */
    fun wouldKeep(
        world: String,
        x: Int,
        z: Int,
        score: Double,
        stack: Set<String>,
        realm: LobbyRealm,
    ): Boolean {
        val sameStack = scenes.filter {
            !it.manual && it.world == world && it.realm == realm
            && it.dataVersion == LobbySnapshot.dataVersion && stackOf(it) == stack
        }
        val nearby = sameStack.filter {
            // Distance is horizontal only. An offset of 30 and 40 is 50 blocks, which counts as a
            // different spot.
            hypot((it.x - x).toDouble(), (it.z - z).toDouble()) < SAME_SPOT_BLOCKS
        }
        return when {
            nearby.any { it.score >= score } -> false
            // A new spot is refused only when the slots are full and no stored shot scores lower.
            nearby.isEmpty() && sameStack.size >= MAX_PER_WORLD
                && sameStack.none { it.score < score } -> false
            else -> true
        }
    }

    /**
     * Stores a scene, replacing what it supersedes; false when it is not kept.
     * [saved] runs on the client thread with whether the files reached disk.
     */
    fun admit(
        candidate: LobbySceneEntry,
        data: ByteArray,
        saved: (Boolean) -> Unit = {},
    ): Boolean {
        // Data alone over the 16 MiB budget (16,777,216 bytes) is refused before the index is
        // loaded.
        if (data.size > MAX_TOTAL_BYTES) return false
        ensureLoaded()
        val stack = stackOf(candidate)
        val retainable = candidate.manual || wouldKeep(
            candidate.world,
            candidate.x,
            candidate.z,
            candidate.score,
            stack,
            candidate.realm,
        )
        if (!retainable) return false

        // Ownership is decided against the index as it stood at request time.
        val selected = state.pinned
        val inWorld = state.scenes.filter {
            it.world == candidate.world && it.realm == candidate.realm
        }
        val current = inWorld.filter { it.dataVersion == LobbySnapshot.dataVersion }
        // The pinned scene and manual scenes are never rivals.
        val sameStack = current.filter { !it.manual && it.id != selected && stackOf(it) == stack }
        val filesToReplace = mutableListOf<LobbySceneEntry>()
        val legacyFile = fileName(candidate, layoutOnly = true)
        // An entry under this scene's file name is the same scene; entries without a height
        // and of the same data version also match the older name format.
        val sameWorld = state.scenes.filter {
            it.file == fileName(candidate) || (
                it.y == null
                && it.dataVersion == candidate.dataVersion
                && it.file == legacyFile
            )
        }
        // A pinned world is a promise: re-scouting it must not silently revoke it.
        if (!candidate.manual && sameWorld.any { it.id == selected }) return false
        // A name on one shot names the place for every height shot: renames survive re-scouting.
        val sameSpot = if (candidate.manual) sameWorld
        else sameWorld + inWorld.filter {
            !it.manual && stackOf(it) == stack && near(it, candidate)
        }
        // The newest renamed label wins.
        val inheritedLabel = sameSpot.filter { it.renamed }.maxByOrNull { it.capturedAt }
        // A manual shot is a request, never a rival: height shots coexist, including
        // with every per-world slot taken.
        filesToReplace += sameWorld
        if (!candidate.manual) {
            // Manual height shots are never counted as rivals here.
            filesToReplace += sameStack.filter { near(it, candidate) }
            val othersLeft = sameStack - filesToReplace.toSet()
            // Room is made for the candidate. With 4 others left and a limit of 4, 4 - 4 + 1 = 1
            // lowest-scoring shot goes, leaving 3 plus the new one.
            if (othersLeft.size >= MAX_PER_WORLD) {
                filesToReplace += othersLeft
                    .sortedBy { it.score }
                    .take(othersLeft.size - MAX_PER_WORLD + 1)
            }
        }
        var retained = state.scenes - filesToReplace.toSet()
        var postedBytes = retained.sumOf { it.bytes } + data.size
        val evictable = retained.filter { !it.manual && it.id != selected }
            .sortedWith(compareBy<LobbySceneEntry>({ it.dataVersion == LobbySnapshot.dataVersion }, { rank(it) }))
            .toMutableList()
        while (postedBytes > MAX_TOTAL_BYTES && evictable.isNotEmpty()) {
            val evicted = evictable.removeAt(0)
            filesToReplace += evicted
            retained -= evicted
            postedBytes -= evicted.bytes
        }
        // Nothing has changed yet, so refusing here leaves the index as it was.
        if (postedBytes > MAX_TOTAL_BYTES) return false

        val stored = named(candidate)
        val entry = stored.copy(
            label = inheritedLabel?.label ?: candidate.label,
            bytes = data.size.toLong(),
            renamed = inheritedLabel != null,
        )
        val file = entry.file
        // The candidate's own file is overwritten in place, never deleted.
        val obsolete = filesToReplace.filterNot { it.file == file }
        // A pin on a replaced entry is cleared now; a failed write restores it.
        val preservedPin = selected?.takeUnless { pinnedId -> obsolete.any { old -> old.id == pinnedId } }
        // The index changes before anything reaches disk. The writer callback undoes this on
        // failure.
        state = state.copy(scenes = retained + entry, pinned = preservedPin)
        // The index is encoded here, on the calling thread, so the writer saves this exact
        // snapshot.
        val index = encoded()
        val path = folder.resolve(file)
        writer.execute {
            var wroteFile = false
            val result = runCatching {
                Files.createDirectories(folder)
                // The scene goes first and the index second, so a committed index never names a
                // file that was not written.
                atomicWrite(path, data)
                wroteFile = true
                atomicWrite(indexFile, index.toByteArray())
            }.onFailure { LOBBY_LOGGER.warn("Could not save a scene", it) }
            val wrote = result.isSuccess
            // The retired copy is deleted only once the index commits the replacement.
            if (wrote) obsolete.forEach { old ->
                runCatching { Files.deleteIfExists(folder.resolve(old.file)) }
                    .onFailure { LOBBY_LOGGER.warn("Could not delete a replaced scene", it) }
            }
            // State is changed and the callback runs only on the client thread.
            class_310.method_1551().execute {
                if (!wrote) {
                    // The old scenes survive a write that never completed or never committed.
                    val lost = if (wroteFile) obsolete else filesToReplace
                    update { current ->
                        val rest = current.scenes.filterNot { it.id == entry.id }
                        val merged = rest + lost.filter { old ->
                            rest.none { it.id == old.id }
                        }
                        // A pin set in the meantime wins over the restored one.
                        val restoredPin = current.pinned ?: selected?.takeIf { id -> lost.any { it.id == id } }
                        current.copy(scenes = merged, pinned = restoredPin)
                    }
                }
                saved(wrote)
            }
        }
        return true
    }

    /** Imported ids may differ from their transport names; this is the only disk mapping. */
    fun fileOf(entry: LobbySceneEntry): Path? =
        if (!entry.bundled && entry.origin != "party") folder.resolve(entry.file) else null

    fun delete(entry: LobbySceneEntry) {
        if (entry.bundled) return
        ensureLoaded()
        val stored = state.scenes.firstOrNull { it.id == entry.id }
        // The stored file name is preferred over the one on the passed copy.
        val path = folder.resolve(stored?.file ?: entry.file)
        update { current ->
            current.copy(
                scenes = current.scenes.filterNot { it.id == entry.id },
                // Pessimistic clear: a pin dies with its file, committed or not.
                pinned = current.pinned?.takeUnless { it == entry.id },
            )
        }
        // This runs after the index write queued by update, since the writer is a single thread.
        writer.execute {
            runCatching { Files.deleteIfExists(path) }
                .onFailure { LOBBY_LOGGER.warn("Could not delete a scene", it) }
        }
    }

    /** Bundled and party scenes cannot be renamed. */
    fun canRename(entry: LobbySceneEntry): Boolean =
        !entry.bundled && entry.origin != "party"

    fun rename(entry: LobbySceneEntry, label: String) {
        if (!canRename(entry)) return
        // Trimming again after the cut keeps a 32-character slice from ending in spaces.
        val clean = label.trim().take(MAX_LABEL_LENGTH).trim()
        if (clean.isEmpty()) return
        ensureLoaded()
        val stored = state.scenes.firstOrNull { it.id == entry.id } ?: return
        if (stored.label == clean) return
        update { current ->
            current.copy(
                scenes = current.scenes.map {
                    if (it.id == entry.id) it.copy(label = clean, renamed = true) else it
                },
            )
        }
    }

    /** The same world reached under a different address is a different place. */
    fun worldKey(address: String): String = "server:${serverKey(address)}"

    /** Canonical id and storage name for an exact remote scene identity. */
    fun named(entry: LobbySceneEntry): LobbySceneEntry {
        val file = fileName(entry)
        // The id is the file name without its suffix, so two entries share an id exactly when they
        // share a file.
        return entry.copy(id = file.removeSuffix(".nbt.gz"), file = file)
    }

    /**
     * Addresses differing only in case or surrounding spaces share one key.
     */
    private fun serverKey(address: String): String = address.trim().lowercase()

    private fun near(entry: LobbySceneEntry, other: LobbySceneEntry): Boolean =
        hypot((entry.x - other.x).toDouble(), (entry.z - other.z).toDouble()) < SAME_SPOT_BLOCKS

    private fun stackOf(entry: LobbySceneEntry): Set<String> = entry.packs.mapTo(mutableSetOf()) { it.id }

    /**
     * [score] times a decay by age with a 14-day half-life, never below [RECENCY_FLOOR].
     * Timestamps in the future count as age zero.
     */
    internal fun rank(entry: LobbySceneEntry): Double {
        val age = (System.currentTimeMillis() - entry.capturedAt).coerceAtLeast(0L)
        val ageDays = age / DAY_MILLIS
        // The floor applies to the decay factor, not the product. With score 10: 14 days old gives
        // 10 × 0.5 = 5; 28 days gives 0.25, raised to the floor, so 3.
        return entry.score * 0.5.pow(ageDays / RECENCY_HALF_LIFE_DAYS).coerceAtLeast(RECENCY_FLOOR)
    }

    /**
     * Place-addressed name: it changes when the place does, never because a shot
     * got better. The stack is part of the place — the same spot under other
     * packs is another scene.
     */
    private fun fileName(entry: LobbySceneEntry, layoutOnly: Boolean = false): String {
        // Pack order is part of the name although stackOf ignores it: packs "a", "b" give "|a|b".
        val stackKey = entry.packs.joinToString("") { "|${it.id}" }
        val manualSuffix = if (entry.manual) "|manual" else ""
        // The older name format leaves out data version, dimension and height.
        val identity = when {
            layoutOnly -> ""
            // Manual shots include the height, so manual shots at different heights get separate
            // files.
            entry.manual -> "|${entry.dataVersion}|${entry.dimension}|${entry.y}"
            else -> "|${entry.dataVersion}|${entry.dimension}"
        }
        val digest = MessageDigest.getInstance("SHA-1")
            .digest("${entry.world}|${entry.x}|${entry.z}$stackKey$manualSuffix$identity".toByteArray())
        // Only the first 6 digest bytes are kept, so every name is 12 hex characters plus
        // ".nbt.gz".
        return "${HexFormat.of().formatHex(digest, 0, NAME_BYTES)}.nbt.gz"
    }

    private inline fun update(change: (State) -> State) {
        ensureLoaded()
        state = change(state)
        // Every change rewrites the whole index. The single writer thread applies writes in call
        // order.
        val json = encoded()
        writer.execute {
            Files.createDirectories(root)
            atomicWrite(indexFile, json.toByteArray())
        }
    }

    private fun encoded(): String = PolyPlusClient.JSON.encodeToString(State.serializer(), state)

    /** Temp-then-rename: a crash mid-write must not take the saved state with it. */
    internal fun atomicWrite(file: Path, data: ByteArray) {
        // The temp file sits in the same directory, so the move stays on one file system.
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.write(temp, data)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
    }

    internal val root: Path by lazy {
        class_310.method_1551().field_1697.toPath().resolve("polyplus").resolve("lobby")
    }
    internal val indexFile: Path by lazy { root.resolve("scenes.json") }

    private const val BUNDLED_ROOT = "/assets/polyplus/lobby/scenes/"
}
