package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.pow

/**
 * Resolves and remembers lobby scenes: a new capture is kept only if worth
 * keeping, the index is rewritten off the game thread, and the backdrop used
 * before the first visit ships inside the jar.
 */
object LobbySceneStore {
    /** Longest title a scene may be given. */
    const val MAX_LABEL_LENGTH = 32

    private const val SERVER_PREFIX = "server:"

    private const val BUNDLED_ROOT = "/assets/polyplus/lobby/scenes/"

    /** The backdrops that ship in the jar, available before anything has been captured. */
    private val BUNDLED = listOf(
        bundled("snowy_village", "Snowy village", "minecraft:snowy_taiga", 18_000),
        bundled("desert_village", "Desert village", "minecraft:desert", 12_254),
        bundled("cherry_grove", "Cherry grove", "minecraft:cherry_grove", 3_358),
        bundled("lush_cave", "Lush cave", "minecraft:lush_caves", 6_000, profile = "cave"),
    )

    internal val root by lazy {
        Minecraft.getInstance().gameDirectory.toPath().resolve("polyplus").resolve("lobby")
    }
    internal val indexFile by lazy { root.resolve("scenes.json") }
    private val folder by lazy { root.resolve("scenes") }

    private var state by mutableStateOf(State())
    private var loaded = false

    /**
     * One thread, so file writes and deletes never overlap. As a daemon it does not keep the game
     * process alive on exit.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PolyPlus lobby store").apply { isDaemon = true }
    }

    /** How many automatic captures to keep at most. Zero means no limit. */
    var captureLimit: Int = 0
        set(value) {
            // A negative limit becomes 0, which means no limit.
            field = value.coerceAtLeast(0)
        }

    /** The backdrops that ship in the jar, listed even before anything is captured. */
    val bundledScenes: List<LobbySceneEntry> get() = BUNDLED

    private fun bundled(
        name: String,
        label: String,
        biome: String,
        clock: Long,
        profile: String = "outdoor",
    ) = LobbySceneEntry(
        id = "bundled:$name",
        file = "$name.nbt.gz",
        world = "melmevik",
        label = label,
        biome = biome,
        clock = clock,
        score = 0.0,
        capturedAt = 0L, bytes = 0L,
        x = 0, z = 0, dataVersion = 0,
        origin = "bundled",
        profile = profile,
    )

    /** Captured scenes, most interesting first. */
    val scenes: List<LobbySceneEntry> get() {
        ensureLoaded()
        return state.scenes.sortedByDescending { rank(it) }
    }

    /**
     * Captures this build can replay. One that can't is set in [lockedScenes]
     * together with the reason.
     */
    val usableScenes: List<LobbySceneEntry> get() = scenes.filter {
        // Captures of another data version are left out here and in lockedScenes alike.
        it.dataVersion == LobbySnapshot.dataVersion && problem(it) == null
    }

    fun usableScene(id: String): LobbySceneEntry? =
        scenes.firstOrNull { it.id == id && it.dataVersion == LobbySnapshot.dataVersion && problem(it) == null }

    val lockedScenes: List<Pair<LobbySceneEntry, String>> get() =
        scenes.filter { it.dataVersion == LobbySnapshot.dataVersion }.mapNotNull { entry -> problem(entry)?.let { entry to it } }

    /** Every scene that was captured locally, without the bundled backdrops. */
    val captures: List<LobbySceneEntry> get() { ensureLoaded(); return state.scenes }

    /** Bytes the captured scenes take up. */
    val storedBytes: Long get() = captures.sumOf { it.bytes }

    /** Captured scenes that nothing asked to keep and that are not the pinned one. */
    val clearable: List<LobbySceneEntry> get() {
        ensureLoaded()
        val pinned = state.pinned
        return state.scenes.filter { it.automatic && !it.favourite && it.id != pinned }
    }

    /** Whether captures are being taken at all. */
    var captureEnabled: Boolean
        get() { ensureLoaded(); return state.capture }
        set(value) { update { it.copy(capture = value) } }

    /** The picked scene, or `null` when none is picked or it is no longer available. */
    var pinned: String?
        get() {
            ensureLoaded()
            // The stored pin is kept even when it is not usable now. It shows again if the scene
            // becomes usable.
            return state.pinned?.takeIf { id -> (usableScenes + BUNDLED).any { it.id == id } }
        }
        set(value) { update { it.copy(pinned = value) } }

    /** How scenes are chosen, read by [queue]. */
    var mode: SceneMode
        get() { ensureLoaded(); return modeOf(state.mode) }
        set(value) { if (mode != value) update { it.copy(mode = value.name) } }

    /** The world the player was last in. */
    var lastWorld: String?
        get() { ensureLoaded(); return state.lastWorld }
        set(value) { if (lastWorld != value) update { it.copy(lastWorld = value) } }

    /** Remember the world the player just left. */
    fun recordLeave(world: String) { lastWorld = world }

    /** The scene the player picked for a server, used in [SceneMode.FOLLOW_SERVER]. */
    fun serverScene(address: String): String? {
        ensureLoaded()
        val id = state.serverScenes[serverKey(address)] ?: return null
        // A scene that is no longer here is simply no longer picked.
        return id.takeIf { sceneById(it) != null }
    }

    fun setServerScene(address: String, id: String?) {
        ensureLoaded()
        val key = serverKey(address)
        // An unchanged value costs no index write.
        if (state.serverScenes[key] == id) return
        update { st -> st.copy(serverScenes = if (id == null) st.serverScenes - key else st.serverScenes + (key to id)) }
    }

    /** Picking a scene switches to [SceneMode.PICK]; `null` switches back to automatic. */
    fun choose(id: String?) {
        ensureLoaded()
        val next = if (id == null) SceneMode.AUTOMATIC else SceneMode.PICK
        // Nothing to write when the pin and mode already match.
        if (state.pinned == id && modeOf(state.mode) == next) return
        update { it.copy(pinned = id, mode = next.name) }
    }

    /** Let captures rotate again, discarding the pick and the scene chosen for each server. */
    fun resetChoice() {
        ensureLoaded()
        if (state.pinned == null && state.serverScenes.isEmpty() && modeOf(state.mode) == SceneMode.AUTOMATIC) return
        update { it.copy(pinned = null, mode = SceneMode.AUTOMATIC.name, serverScenes = emptyMap()) }
    }

    /** Why a capture can't be used here, or `null` when it can. */
    fun problem(entry: LobbySceneEntry): String? = LobbyPacks.problem(entry.packs, entry.gameVersion)

    /** A capture written with another scene data version, which this build can't replay. */
    fun outdated(entry: LobbySceneEntry) = !entry.bundled && entry.dataVersion != LobbySnapshot.dataVersion

    fun usable(entry: LobbySceneEntry) = !outdated(entry) && problem(entry) == null

    /**
     * Where a scene is from, for the list that shows it: the recorded world name,
     * "Melmevik" for a backdrop, otherwise the original title or the world key.
     */
    fun worldName(entry: LobbySceneEntry): String = when {
        entry.worldName.isNotBlank() -> entry.worldName
        entry.bundled -> "Melmevik"
        !entry.renamed && entry.label.isNotBlank() -> entry.label
        else -> entry.world.substringAfter(':')
    }

    /** Whether a server's capture may be taken and shown, or `null` where never asked. */
    fun serverChoice(address: String): Boolean? {
        ensureLoaded()
        return state.servers[key(address)]
    }

    fun setServerChoice(address: String, allowed: Boolean?) {
        update { st ->
            st.copy(servers = allowed?.let { st.servers + (key(address) to it) } ?: (st.servers - key(address)))
        }
    }

    /** The last policy a server reported, or [ServerApiProtocol.ScenePolicy.UNSET]. */
    fun serverPolicy(address: String): ServerApiProtocol.ScenePolicy {
        ensureLoaded()
        return state.serverPolicies[key(address)]
            ?.let { name -> ServerApiProtocol.ScenePolicy.entries.firstOrNull { it.name == name } }
            ?: ServerApiProtocol.ScenePolicy.UNSET
    }

    fun rememberServerPolicy(address: String, policy: ServerApiProtocol.ScenePolicy) {
        if (serverPolicy(address) == policy) return
        update { st -> st.copy(serverPolicies = st.serverPolicies + (key(address) to policy.name)) }
    }

    /** Whether a server's scenes may be used: the player did not refuse and the server does not deny. */
    fun serverAllows(
        address: String,
        policy: ServerApiProtocol.ScenePolicy,
    ): Boolean = serverChoice(address) != false && policy != ServerApiProtocol.ScenePolicy.DENY

    /**
     * The scenes in the order they should be tried: party scenes waiting to
     * start, then the scene the current [mode] leads with, then the other usable
     * captures and the backdrops.
     */
    fun queue(): List<LobbySceneEntry> {
        val usable = usableScenes
        val pick = pinned?.let { id -> (usable + BUNDLED).firstOrNull { it.id == id } }
        // The scene that was playing when the player left the menu, if still usable.
        val back = LobbyCapture.returnEntry()?.takeIf { problem(it) == null }
        // FOLLOW_SERVER looks up the last world's own pick, then its newest usable capture, then
        // the pin, then the return scene.
        val lead = when (mode) {
            SceneMode.AUTOMATIC -> back
            SceneMode.PICK -> pick ?: back
            SceneMode.FOLLOW_SERVER ->
                state.lastWorld
                    ?.let { state.serverScenes[it] }
                    ?.let { id -> (usable + BUNDLED).firstOrNull { it.id == id } }
                    ?: state.lastWorld?.let { w -> usable.filter { it.world == w }.maxByOrNull(LobbySceneEntry::capturedAt) }
                    ?: pick
                    ?: back
        }
        // The lead appears once. Bundled entries are compared by value, since the lead can be one
        // of them.
        val own = listOfNotNull(lead) + usable.filterNot { it.id == lead?.id } + BUNDLED.filterNot { it == lead }
        // Party scenes go first; an own scene with the same id is left out.
        val party = PartyScene.startEntries()
        // A party scene with an own scene's id hides that own scene.
        return party + own.filterNot { entry -> party.any { it.id == entry.id } }
    }

    /**
     * A scene's root tag: a capture still held in memory first, otherwise read
     * from the party scene's path, the scene folder or the jar.
     */
    fun read(entry: LobbySceneEntry): CompoundTag {
        // A capture still in memory wins over its file, which may not be written yet.
        LobbyCapture.takeRoot(entry.id)?.let { return it }
        // A party scene stores its own path rather than a name in the scene folder.
        if (entry.origin == "party") {
            return LobbySnapshot.read(Path.of(entry.file))
        }
        if (!entry.bundled) return LobbySnapshot.read(folder.resolve(entry.file))
        val stream = LobbySceneStore::class.java.getResourceAsStream("$BUNDLED_ROOT${entry.file}")
            ?: error("Missing bundled scene ${entry.file}")
        return stream.use(LobbySnapshot::read)
    }

    /**
     * Whether an automatic capture would be kept: no capture of the same world,
     * realm and pack stack within [SAME_SPOT_BLOCKS] scores as well, and a world
     * already holding [MAX_PER_WORLD] open captures has a weaker one to give up.
     */
    fun wouldKeep(world: String, x: Int, z: Int, score: Double, stack: Set<String>, realm: LobbyRealm): Boolean {
        val captured = scenes.filter {
            !it.manual && it.world == world && it.realm == realm &&
                it.dataVersion == LobbySnapshot.dataVersion && stackOf(it) == stack
        }
        // Straight-line distance on x and z. Height is ignored.
        val near = captured.filter { hypot((it.x - x).toDouble(), (it.z - z).toDouble()) < SAME_SPOT_BLOCKS }
        if (near.any { it.score >= score }) return false
        val open = captured.filterNot { it.favourite }
        // A nearby open capture would make room; otherwise a full world needs a weaker one.
        if (near.none { !it.favourite } && open.size >= MAX_PER_WORLD && open.none { it.score < score }) return false
        return true
    }

    /**
     * Keep a rendered capture if it is worth keeping, making room as needed. The
     * files are written on the writer thread and [saved] runs on the game thread
     * with whether that worked.
     */
    fun admit(
        candidate: LobbySceneEntry,
        data: ByteArray,
        saved: (Boolean) -> Unit = {},
    ): Boolean {
        // A single capture larger than the whole budget is refused before the index is even
        // loaded.
        if (data.size > MAX_TOTAL_BYTES) return false
        ensureLoaded()
        val stack = stackOf(candidate)
        // An automatic capture that would not be kept stops here.
        if (!candidate.manual && !wouldKeep(candidate.world, candidate.x, candidate.z, candidate.score, stack, candidate.realm)) {
            return false
        }
        val pinned = state.pinned
        // This includes captures of other data versions, so an automatic candidate may also
        // replace outdated captures near it.
        val sameWorld = state.scenes.filter { it.world == candidate.world && it.realm == candidate.realm }
        // Only captures this build can read compete with the candidate.
        val current = sameWorld.filter { it.dataVersion == LobbySnapshot.dataVersion }
        // Captures the candidate may push out: automatic, not kept by the player, same pack stack.
        val evictable = current.filter { !it.manual && !it.favourite && it.id != pinned && stackOf(it) == stack }
        val evicted = ArrayList<LobbySceneEntry>()

        // Captures stored under the candidate's file name, or under the legacy name
        // that left out the data version and dimension.
        val duplicate = fileName(candidate)
        val legacy = fileName(candidate, legacy = true)
        val duplicates = state.scenes.filter {
            // The legacy name only matches entries without a height and with the candidate's data
            // version.
            it.file == duplicate || (it.y == null && it.dataVersion == candidate.dataVersion && it.file == legacy)
        }
        // An automatic capture never overwrites a favourite or the pinned scene.
        if (!candidate.manual && duplicates.any { it.id == pinned || it.favourite }) return false
        // A manual save only replaces its own file; an automatic one also the captures near it.
        val redundant = if (candidate.manual) duplicates
        else duplicates + sameWorld.filter { !it.manual && stackOf(it) == stack && near(it, candidate) }
        // A title the player gave to this spot carries over to the new capture.
        val own = redundant.filter { it.renamed }.maxByOrNull { it.capturedAt }
        evicted.addAll(duplicates)
        if (!candidate.manual) {
            evicted.addAll(evictable.filter { near(it, candidate) })
            // Near captures already taken count toward the room that has been made.
            val automatic = evictable - evicted.toSet()
            if (automatic.size >= MAX_PER_WORLD) {
                // Example: 5 automatic captures with a limit of 4 gives room 2. That leaves 3,
                // plus the candidate makes 4.
                val room = automatic.size - MAX_PER_WORLD + 1
                evicted.addAll(automatic.sortedBy { rank(it) }.take(room))
            }
        }
        // The count limit takes its room before the byte limit.
        val remaining = state.scenes - evicted.toSet()
        // A manual candidate is not counted against the automatic limit. An automatic one is, so
        // it can itself land in the overflow.
        val overLimit = overflow(if (candidate.manual) remaining else remaining + candidate, captureLimit, pinned)
        // Identity check, because the candidate is not yet renamed to its stored id.
        if (overLimit.any { it === candidate }) return false
        evicted.addAll(overLimit)

        var scenes = remaining - overLimit.toSet()
        // Outdated captures are dropped first, then the least interesting.
        var bytes = scenes.sumOf { it.bytes } + data.size
        val freeable = scenes.filter { !it.manual && !it.favourite && it.id != pinned }
            .sortedWith(compareBy<LobbySceneEntry>({ it.dataVersion == LobbySnapshot.dataVersion }, ::rank))
            .toMutableList()
        // Stops either when under the limit or when nothing unprotected is left. Manual, favourite
        // and pinned captures never give way to bytes.
        while (bytes > MAX_TOTAL_BYTES && freeable.isNotEmpty()) {
            val victim = freeable.removeAt(0)
            evicted += victim
            scenes -= victim
            bytes -= victim.bytes
        }
        // Still over the byte limit with nothing left to give way.
        if (bytes > MAX_TOTAL_BYTES) return false

        val named = named(candidate)
        val kept = named.copy(
            label = own?.label ?: candidate.label,
            bytes = data.size.toLong(),
            renamed = own != null,
            // Overwriting a favourite keeps it one.
            favourite = candidate.favourite || duplicates.any { it.favourite },
            worldName = candidate.worldName.ifBlank { candidate.label },
        )
        val file = kept.file
        // Files of replaced captures that the new one does not overwrite.
        val replaced = evicted.filter { it.file != file }
        // A pin on a replaced capture is dropped.
        val nextPinned = pinned?.let { id -> id.takeUnless { replaced.any { it.id == id } } }
        // State changes before anything reaches disk. A failed write rolls it back in the callback
        // below.
        state = state.copy(scenes = scenes + kept, pinned = nextPinned)

        val index = encoded()
        writer.execute {
            var written = false
            var failure: Throwable? = null
            // written turns true only after the scene file is in place and before the index. A
            // failure after that point means the old file under the same name is already
            // overwritten.
            runCatching { Files.createDirectories(folder); atomicWrite(folder.resolve(file), data); written = true; atomicWrite(indexFile, index.toByteArray()) }
                .onFailure { failure = it; LOBBY_LOGGER.warn("Could not save a scene", it) }
            val succeeded = failure == null
            if (succeeded) {
                replaced.forEach {
                    runCatching { Files.deleteIfExists(folder.resolve(it.file)) }
                        .onFailure { error -> LOBBY_LOGGER.warn("Could not delete a replaced scene", error) }
                }
            }
            // The state is restored and saved is reported back on the game thread, not on the
            // writer thread.
            Minecraft.getInstance().execute {
                if (!succeeded) {
                    // Put back what the new scene displaced: once its file was written
                    // only the captures stored elsewhere, otherwise all of them, and
                    // restore the pin if it pointed at one of them.
                    val stand = if (written) replaced else evicted
                    update { st ->
                        val kept = st.scenes.filterNot { it.id == named.id }
                        st.copy(
                            scenes = kept + stand.filter { old -> kept.none { it.id == old.id } },
                            pinned = st.pinned ?: pinned?.takeIf { id -> stand.any { it.id == id } },
                        )
                    }
                }
                saved(succeeded)
            }
        }
        return true
    }

    /** Where an entry's file lives, or null for the backdrops and party scenes. */
    fun fileOf(entry: LobbySceneEntry): Path? =
        folder.resolve(entry.file).takeUnless { entry.bundled || entry.origin == "party" }

    fun delete(entry: LobbySceneEntry) {
        delete(listOf(entry))
    }

    /** Drop several at once, so a selection costs one index rewrite rather than as many. */
    fun delete(entries: Collection<LobbySceneEntry>): Int {
        ensureLoaded()
        // Bundled entries are never stored, so they are skipped.
        val ids = entries.filterNot(LobbySceneEntry::bundled).mapTo(mutableSetOf(), LobbySceneEntry::id)
        val removed = state.scenes.filter { it.id in ids }
        discard(removed)
        return removed.size
    }

    /** Delete every capture that nothing asked to keep. */
    fun deleteAutomatic(): Int = delete(clearable)

    /**
     * Drop automatic captures beyond [limit], outdated and oldest first. A
     * favourite or the pinned scene is never taken.
     */
    fun pruneAutomatic(limit: Int = captureLimit): Int {
        ensureLoaded()
        val removed = overflow(state.scenes, limit, state.pinned)
        discard(removed)
        return removed.size
    }

    /** Mark several scenes as worth keeping, or let them compete again, done in one write. */
    fun setFavourite(entries: Collection<LobbySceneEntry>, favourite: Boolean) {
        ensureLoaded()
        val ids = entries.filterNot(LobbySceneEntry::bundled).mapTo(mutableSetOf(), LobbySceneEntry::id)
        if (state.scenes.none { it.id in ids && it.favourite != favourite }) return
        update { st -> st.copy(scenes = st.scenes.map { if (it.id in ids) it.copy(favourite = favourite) else it }) }
    }

    fun setFavourite(entry: LobbySceneEntry, favourite: Boolean) = setFavourite(listOf(entry), favourite)

    /** The automatic captures to drop to get down to [limit]: outdated first, then the oldest. */
    private fun overflow(scenes: List<LobbySceneEntry>, limit: Int, pinned: String?): List<LobbySceneEntry> {
        // Zero or less means no limit.
        if (limit <= 0) return emptyList()
        val automatic = scenes.filter { it.automatic }
        if (automatic.size <= limit) return emptyList()
        val overflow = automatic.filter { !it.favourite && it.id != pinned }
            .sortedWith(compareBy({ it.dataVersion == LobbySnapshot.dataVersion }, LobbySceneEntry::capturedAt))
            .take(automatic.size - limit)
        return overflow
    }

    private fun discard(removed: List<LobbySceneEntry>) {
        if (removed.isEmpty()) return
        val ids = removed.mapTo(mutableSetOf(), LobbySceneEntry::id)
        update { st ->
            st.copy(
                scenes = st.scenes.filterNot { it.id in ids },
                pinned = st.pinned?.takeUnless { it in ids },
                serverScenes = st.serverScenes.filterValues { it !in ids },
            )
        }
        // Computed after the update, so a file still named by a remaining entry is kept.
        val freed = removed.map(LobbySceneEntry::file).distinct().filterNot { name -> state.scenes.any { it.file == name } }
        // Deletion runs on the writer thread, after any index write already queued.
        writer.execute { freed.forEach { name ->
            runCatching { Files.deleteIfExists(folder.resolve(name)) }
                .onFailure { error -> LOBBY_LOGGER.warn("Could not delete a scene", error) }
        } }
    }

    /** Bundled and party scenes can't be renamed. */
    fun canRename(entry: LobbySceneEntry): Boolean = !entry.bundled && entry.origin != "party"

    fun rename(entry: LobbySceneEntry, label: String) {
        if (!canRename(entry)) return
        // Trimmed again after cutting, since a cut at 32 characters can end on a space.
        val text = label.trim().take(MAX_LABEL_LENGTH).trim()
        // A blank title is ignored rather than clearing the old one.
        if (text.isEmpty()) return
        ensureLoaded()
        // Only what the store still holds: a scene evicted while the player typed
        // must not come back through a rename.
        val current = state.scenes.firstOrNull { it.id == entry.id } ?: return
        if (current.label == text) return
        update { st -> st.copy(scenes = st.scenes.map { if (it.id == entry.id) it.copy(label = text, renamed = true) else it }) }
    }

    /** A key for a multiplayer server, used as the "server:*" lobby world name. */
    fun worldKey(address: String) = "$SERVER_PREFIX${key(address)}"

    /** The entry under the file name it will be stored as. */
    fun named(entry: LobbySceneEntry): LobbySceneEntry {
        val file = fileName(entry)
        // The id is the file name without its suffix. A new capture of the same spot and kind
        // therefore gets the same id as the one it replaces.
        return entry.copy(id = file.removeSuffix(".nbt.gz"), file = file)
    }

    /**
     * "  Host.Net " and "host.net" map to one entry.
     */
    private fun key(address: String) = address.trim().lowercase()

    /** The world key for an address, whether or not it already carries [SERVER_PREFIX]. */
    private fun serverKey(address: String): String =
        worldKey(address.trim().removePrefix(SERVER_PREFIX))

    /**
     * An unknown or missing name falls back to AUTOMATIC.
     */
    private fun modeOf(name: String?): SceneMode =
        SceneMode.entries.firstOrNull { it.name == name } ?: SceneMode.AUTOMATIC

    /** A usable or bundled scene by its id. */
    private fun sceneById(id: String): LobbySceneEntry? = (usableScenes + BUNDLED).firstOrNull { it.id == id }

    private fun near(entry: LobbySceneEntry, candidate: LobbySceneEntry) =
        hypot((entry.x - candidate.x).toDouble(), (entry.z - candidate.z).toDouble()) < SAME_SPOT_BLOCKS

    private fun stackOf(entry: LobbySceneEntry) = entry.packs.mapTo(mutableSetOf(), LobbyScenePack::id)

    /**
     * The score, halved every [RECENCY_HALF_LIFE_DAYS] days since capture but
     * never weighted below [RECENCY_FLOOR].
     */
    internal fun rank(entry: LobbySceneEntry): Double {
        // Example: score 10 captured 14 days ago weighs 10 × 0.5 = 5; at 28 days 0.5² = 0.25 is
        // raised to the 0.3 floor, giving 3. The floor is reached after about 24 days. A capture
        // time in the future counts as zero days, so it keeps its full score.
        val days = (System.currentTimeMillis() - entry.capturedAt).coerceAtLeast(0L) / DAY_MILLIS
        return entry.score * 0.5.pow(days / RECENCY_HALF_LIFE_DAYS).coerceAtLeast(RECENCY_FLOOR)
    }

    /** A file name hashed from the world, the spot, the pack stack and the kind of capture. */
    private fun fileName(entry: LobbySceneEntry, legacy: Boolean = false): String {
        val stack = entry.packs.joinToString("") { "|${it.id}" }
        // Manual saves never share a name with automatic captures of the same spot.
        val manual = if (entry.manual) "|manual" else ""
        // The data version and dimension tell otherwise equal spots apart; a manual save adds its height.
        val dimension = if (legacy) "" else if (entry.manual) "|${entry.dataVersion}|${entry.dimension}|${entry.y}" else "|${entry.dataVersion}|${entry.dimension}"
        // Example input for an automatic capture with one pack:
        // "world|10|-20|packA|3700|overworld". The trailing numbers here are placeholders for the
        // data version and dimension.
        val digest = MessageDigest.getInstance("SHA-1").digest("${entry.world}|${entry.x}|${entry.z}$stack$manual$dimension".toByteArray())
        // NAME_BYTES 6 gives 12 hex characters, so names look like twelve hex digits followed by
        // .nbt.gz.
        return HexFormat.of().formatHex(digest, 0, NAME_BYTES) + ".nbt.gz"
    }

    private fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so the pruneAutomatic call at the end can go through update and
        // discard, which call ensureLoaded again, without reading the index twice.
        loaded = true
        // A missing index leaves the default State, with capture on and nothing stored.
        if (!Files.exists(indexFile)) return

        val raw = runCatching { Files.readString(indexFile) }.getOrNull()
        runCatching {
            val json = PolyPlusClient.JSON
            val data = raw ?: error("unreadable")
            val element = json.parseToJsonElement(data).jsonObject
            state = PolyPlusClient.JSON.decodeFromJsonElement(State.serializer(), element).let { parsed ->
                // An index written before [SceneMode] existed could only hold a
                // hand pick, so a pin it records is a pick.
                if (element["mode"] == null && parsed.pinned != null) parsed.copy(mode = SceneMode.PICK.name) else parsed
            }
        }.onFailure {
            LOBBY_LOGGER.warn("Could not read the scene index", it)
            // The scene list is not recovered. The bad file is moved aside under a timestamped
            // name, so the next index write doesn't overwrite it.
            state = salvage(raw)
            runCatching {
                Files.move(indexFile, indexFile.resolveSibling("scenes.json.bad-${System.currentTimeMillis()}"))
            }.onFailure { error -> LOBBY_LOGGER.warn("Could not set the scene index aside", error) }
        }

        // A limit lowered since the last run applies at once.
        if (captureLimit > 0) pruneAutomatic()
    }

    /**
     * Recover what can still be read from an index that failed to decode: the
     * server maps, the mode, the last world and the capture flag.
     */
    private fun salvage(raw: String?): State {
        // An unreadable index gives a null raw and an empty string, which fails to parse. The
        // element is then null, so capture comes back off. A PICK mode is not restored because the
        // pin is lost.
        val element = runCatching { PolyPlusClient.JSON.parseToJsonElement(raw ?: "").jsonObject }.getOrNull()
        val mode = (element?.get("mode") as? JsonPrimitive)?.content?.let(::modeOf)
            ?.takeIf { it != SceneMode.PICK } ?: SceneMode.AUTOMATIC
        return State(
            capture = element != null && (element["capture"] as? JsonPrimitive)?.booleanOrNull != false,
            servers = element?.let { section(it, "servers", Boolean.serializer()) } ?: emptyMap(),
            serverPolicies = element?.let { section(it, "serverPolicies", String.serializer()) } ?: emptyMap(),
            mode = mode.name,
            lastWorld = (element?.get("lastWorld") as? JsonPrimitive)?.contentOrNull,
            serverScenes = element?.let { section(it, "serverScenes", String.serializer()) } ?: emptyMap(),
        )
    }

    private fun <T> section(root: JsonObject, name: String, value: KSerializer<T>): Map<String, T>? =
        root[name]?.let {
            runCatching { PolyPlusClient.JSON.decodeFromJsonElement(MapSerializer(String.serializer(), value), it) }.getOrNull()
        }

    private inline fun update(change: (State) -> State) {
        ensureLoaded()
        state = change(state)
        // Encode now so the write holds exactly this state, then persist off-thread.
        val index = encoded()
        // A single writer thread keeps index writes in the order they were made. The last one
        // written is the latest state.
        writer.execute {
            runCatching {
                Files.createDirectories(root)
                atomicWrite(indexFile, index.toByteArray())
            }.onFailure { LOBBY_LOGGER.warn("Could not save the scene index", it) }
        }
    }

    private fun encoded(): String = PolyPlusClient.JSON.encodeToString(State.serializer(), state)

    /** Write through a temporary sibling so a crash never leaves a torn file. */
    internal fun atomicWrite(path: Path, data: ByteArray) {
        // The temporary file sits next to the target, so the move stays in one directory.
        val temporary = path.resolveSibling(path.fileName.toString() + ".tmp")
        Files.write(temporary, data)
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
    }

    @Serializable
    private data class State(
        val scenes: List<LobbySceneEntry> = emptyList(),
        val capture: Boolean = true,
        val pinned: String? = null,
        val servers: Map<String, Boolean> = emptyMap(),
        val serverPolicies: Map<String, String> = emptyMap(),
        val mode: String = SceneMode.AUTOMATIC.name,
        val lastWorld: String? = null,
        val serverScenes: Map<String, String> = emptyMap(),
    )

    /** 16 MiB: the most the captured scenes may take up together. */
    private const val MAX_TOTAL_BYTES = 16L * 1024 * 1024
    /** Captures closer than this many blocks count as the same spot. */
    private const val SAME_SPOT_BLOCKS = 48.0
    private const val RECENCY_HALF_LIFE_DAYS = 14.0
    /** An old capture never reaches zero weight. */
    private const val RECENCY_FLOOR = 0.3

    private const val DAY_MILLIS = 86_400_000.0

    private const val NAME_BYTES = 6
    private const val MAX_PER_WORLD = 4
}
