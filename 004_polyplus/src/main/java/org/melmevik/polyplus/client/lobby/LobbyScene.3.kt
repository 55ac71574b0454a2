package org.melmevik.polyplus.client.lobby

import java.nio.file.Path
import java.util.OptionalDouble
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34267874
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_57526564
import net.minecraft.unmapped.C_57778754
import net.minecraft.unmapped.C_61837504
import net.minecraft.unmapped.C_64041439
import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_88014908
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.party.PartyScene

object LobbyScene {
    private class Loaded(
        val entry: LobbySceneEntry,
        val root: C_74087615,
    )

    enum class Phase { IDLE, LOADING, READY, FAILED }

    @Volatile
    private var phase = Phase.IDLE

    fun apiPhase(): LobbyPhase = when (phase) {
        Phase.IDLE -> LobbyPhase.IDLE
        Phase.LOADING -> LobbyPhase.LOADING
        Phase.READY -> LobbyPhase.READY
        Phase.FAILED -> LobbyPhase.FAILED
    }

    private var currentEntry: LobbySceneEntry? = null
    private var live: Live? = null
    private var session: LobbySession? = null
    private var loadGeneration = 0
    private var binding: Binding? = null
    private var departNanos = 0L
    private var currentFov = 0f
    private var loadingTicks = 0

    /** Scenes still to try, in order. */
    private val attempts = ArrayDeque<LobbySceneEntry>()

    private var reloadAfterLoad = false
    private var switching = false
    private var skipPending = false

    @Volatile
    private var driven: Driven? = null

    @Volatile
    private var building = false

    @Volatile
    private var sceneLevel: C_34399650? = null

    fun isSceneLevel(level: C_64041439?): Boolean =
        level != null && level == sceneLevel

    /**
     * Finds the shown or followed party scene, a stored scene, or a bundled one.
     *
     * @param id scene id
     * @return found scene, or null when unknown or its file is missing
     */
    fun findScene(id: String): LobbySceneEntry? {
        // The loaded party scene counts only while it is still the current one.
        val loaded = currentEntry?.takeIf { it.origin == "party" && it.id == currentId }
        val followed = PartyScene.startEntries().filter { it.origin == "party" }
        // Precedence: return entry, loaded party scene, followed party scenes, stored scenes, then
        // bundled ones.
        val entry =
            (listOfNotNull(LobbyCapture.returnEntry(), loaded) + followed).firstOrNull { it.id == id }
                ?: LobbySceneStore.usableScene(id)
                ?: LobbySceneStore.bundledScenes.firstOrNull { it.id == id } ?: return null
        // Party scenes carry a direct path. A null path skips the existence check.
        val file = if (entry.origin == "party") Path.of(entry.file) else LobbySceneStore.fileOf(entry)
        if (file != null && !java.nio.file.Files.exists(file)) return null
        return entry
    }

    /** Loads a scene for a new session, replacing any running one. */
    fun startSession(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): LobbySession? {
        val entry = findScene(sceneId) ?: return null
        // The previous owner is stopped first. A scene left live without a session is stopped too.
        session?.let { stopSession(it) }
        if (live != null) stop()
        val owner = LobbySession(mode, inputs)
        loadGeneration++
        session = owner
        switching = false
        reloadAfterLoad = false
        attempts.clear()
        attempts.add(entry)
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
        return owner
    }

    /** Stops only the caller's scene, leaving another session's scene alone. */
    fun stopSession(owner: LobbySession) {
        // Only the owning session can stop the scene. Any other caller is ignored.
        if (owner != session) return
        // Once a scene is live, stop() does the teardown. Otherwise this only cancels a pending
        // load.
        if (live != null) {
            stop()
            return
        }
        // The bump marks any in-flight load as belonging to an older request.
        loadGeneration++
        session = null
        attempts.clear()
        phase = Phase.IDLE
        owner.finish(LobbyPhase.IDLE)
    }

    fun levelOf(owner: LobbySession): C_34399650? =
        if (owner == session) live?.level else null

    fun fovOf(owner: LobbySession): OptionalDouble =
        if (owner == session && live != null && owner.visible)
            OptionalDouble.of(currentFov.toDouble())
        else OptionalDouble.empty()

    /** Attaches the scene level for its owner; closing restores the level attached before. */
    fun bind(owner: LobbySession): AutoCloseable {
        val scene = live ?: return AutoCloseable {}
        // Binds do not nest. A second bind, or a bind from a session that does not own the scene,
        // gets a no-op closeable.
        if (owner != session || binding != null) return AutoCloseable {}
        val mc = Minecraft.m_20213497()
        val snapshot = Binding(getLevel(mc))
        binding = snapshot
        try {
            attach(mc, scene.level, scene)
        } catch (e: Throwable) {
            binding = null
            runCatching { attach(mc, snapshot.previous, null) }
            throw e
        }
        return AutoCloseable { unbind(snapshot) }
    }

    private class Binding(val previous: C_34399650?)

    /** Restores the level that was attached before the matching bind. */
    private fun unbind(b: Binding) {
        /**
         * A stale or already-closed handle does nothing, so closing twice is harmless.
         */
        if (binding != b) return
        binding = null
        attach(Minecraft.m_20213497(), b.previous, null)
    }

    /** Points the level sink and particles at a level, with a short render reach while a scene attaches. */
    private fun attach(mc: Minecraft, level: C_34399650?, scene: Live?) {
        val prevReach = reach(mc)
        // The reach is narrowed only while a scene attaches. The finally block restores it even if
        // the sink throws.
        if (scene != null) setReach(mc, 8)
        try {
            val saved = mc.f_58088711.f_76039125
            // The option is forced on only while a scene attaches.
            if (scene != null) mc.f_58088711.f_76039125 = true
            LobbyCompat.levelSink(mc).m_96356728(level)
            mc.f_58088711.f_76039125 = saved
        } finally {
            setReach(mc, prevReach)
        }
        val shared = true
        getParticleEngine(mc).m_86295162(level)
    }

    private fun reach(mc: Minecraft): Int = mc.f_58088711.f_97289845

    private fun setReach(mc: Minecraft, value: Int) {
        setRenderReach(mc, value)
    }

    /** Particles are allowed unless the scene is embedded. */
    fun particlesAllowed(): Boolean =
        !embedded

    /** Drops the current scene so the next request builds it again. */
    fun reload() {
        if (embedded || session?.inputs != null) return
        // While loading, the reload is deferred until the build finishes. In IDLE it does nothing.
        if (phase == Phase.LOADING) reloadAfterLoad = true
        else if (phase == Phase.READY || phase == Phase.FAILED) stop()
    }

    /** Switches the shown scene to the first of the entries that loads. */
    fun switchTo(entries: Array<LobbySceneEntry>, quiet: Boolean = false): Boolean {
        // A switch is refused unless a scene is READY and no switch, departure or wardrobe is
        // active.
        if (phase != Phase.READY || switching || departNanos != 0L || LobbyWardrobe.open) return false
        if (embedded || session?.inputs != null) return false
        switching = true
        quietSwitch = quiet
        attempts.clear()
        attempts.addAll(entries)
        tryNext()
        return true
    }

    private var quietSwitch = false

    private var overlayDelay = 0.0

    private fun tryNext() {
        loadingTicks = 0
        val entry = attempts.removeFirstOrNull()
        if (entry == null) {
            // If every entry of a switch fails, the running scene stays READY. Only an initial
            // load ends in FAILED.
            if (switching) switching = false else {
                phase = Phase.FAILED
                session?.finish(LobbyPhase.FAILED)
            }
            return
        }
        val mc = Minecraft.m_20213497()
        // The load captures the generation current at request time. Any later start or stop bumps
        // the counter, so the completion can tell it belongs to an older request.
        val generation = loadGeneration
        // Read and check the scene on the IO pool, then finish on the main thread.
        CompletableFuture.supplyAsync({
            val root = LobbySceneStore.read(entry)
            // A scene saved by a different game version throws here, so the load fails and the
            // next queued entry is tried.
            check(LobbySnapshot.compatible(root, entry.bundled)) { "Scene ${entry.id} was saved by another game version" }
            Loaded(LobbySnapshot.withDimension(entry, root), root)
        }, LobbyUtil.ioPool()).whenCompleteAsync({ loaded, error ->
            tryNextDone(generation, entry, mc, loaded, error)
        }, LobbyCompat.mainExecutor(mc))
    }

    private fun fail(entry: LobbySceneEntry, e: Throwable) {
        LOBBY_LOGGER.warn("Scene {} did not load", entry.id, e)
        tryNext()
    }

    private fun enter(mc: Minecraft, loaded: Loaded) {
        // During a switch the old scene is stopped only after its replacement has loaded. It stays
        // visible until then.
        if (switching) {
            switching = false
            // The player may already have loaded their world; never paint over that.
            if (phase != Phase.READY || getLevel(mc) != null) return
            stop()
            overlayDelay = -0.7
            skipPending = quietSwitch
        }
        // Never show a finished scene over a world that is already open.
        if (getLevel(mc) != null && !embedded) {
            reloadAfterLoad = false
            phase = Phase.IDLE
            session?.finish(LobbyPhase.IDLE)
            session = null
            return
        }
        LobbyUtil.getNanos()
        building = true
        val built = try {
            build(mc, loaded)
        } finally {
            building = false
        }
        currentId = loaded.entry.id
        currentEntry = loaded.entry
        LobbyReveal.next()
        // A scene that is already driven starts right away.
        if (driven != null) built.started = true
        live = built
        sceneLevel = built.level
        phase = Phase.READY
        session?.markBuilt()
        LobbyEvents.built(built.level)
        // A reload requested during loading is honoured here. The scene is published, then stopped
        // at once, so the next request builds it again.
        if (reloadAfterLoad) {
            reloadAfterLoad = false
            stop()
            return
        }
    }

    private fun build(mc: Minecraft, loaded: Loaded): Live {
        val localCompat = C_88014908(mc, null, LobbyCompat.offlineConnection(), mc.gameProfile)
        val levelData = C_06007608(
            0L, C_06007608.C_36868821.f_72834269, false,
            false, C_61837504.f_99408143
        )
        val realm = loaded.entry.realm
        val dimId = when (realm) {
            LobbyRealm.OVERWORLD -> 0
            LobbyRealm.NETHER -> -1
            LobbyRealm.END -> 1
        }
        val level = C_34399650(
            localCompat,
            levelData,
            dimId,
            C_57526564.f_55214254,
            mc.f_40149437,
        )
        // This is set before populating, so isSceneLevel already matches this level during the
        // build.
        sceneLevel = level
        // Freeze the time of day.
        level.m_18124683().m_96008584("doDaylightCycle", "false")
        if (!embedded) {
            val starry = mc.f_58088711.f_76039125
            mc.f_58088711.f_76039125 = true
            LobbyCompat.levelSink(mc).m_96356728(level)
            mc.f_58088711.f_76039125 = starry
            getParticleEngine(mc).m_86295162(level)
        }
        // ---- populate the scene ------------------------------------------------
        val root = loaded.root
        val radius = root.getIntOr("radius", 6)
        // A missing anchor throws here. The array needs at least three entries.
        val anchorArr = checkNotNull(root.optIntArray("anchor"))
        val anchor = C_32594356(anchorArr[0], anchorArr[1], anchorArr[2])
        populate(level, root, LobbyCompat.chunkOf(anchor), radius)
        // ---- the rig ------------------------------------------------------------
        val gameMode = C_34267874(mc, localCompat)
        // Swap in the scene level and rig while finishing the build, then restore the game's own.
        val prevLevel = getLevel(mc)
        val prevPlayer = mc.f_28396371
        // The game's level and player are restored in finally, even when finishBuild throws.
        try {
            setLevel(mc, level)
            val rig = LobbyCompat.createRig(mc, level, localCompat)
            mc.f_28396371 = rig
            rig.f_95719371 = true
            // A fixed id for the rig on the private level.
            setId(rig as C_42232651, 1347174745)
            return finishBuild(mc, loaded, localCompat, level, gameMode, rig, anchor)
        } finally {
            setLevel(mc, prevLevel)
            mc.f_28396371 = prevPlayer
        }
    }
}
