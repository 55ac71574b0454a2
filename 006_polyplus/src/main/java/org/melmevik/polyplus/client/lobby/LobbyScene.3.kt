package org.melmevik.polyplus.client.lobby

import net.minecraft.client.ClientRecipeBook
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.CommonListenerCookie
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.particle.ParticleEngine
import net.minecraft.client.player.ItemActivation
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.ServerLinks
import net.minecraft.stats.StatsCounter
import net.minecraft.util.Util
import net.minecraft.world.Difficulty
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.level.Level
import net.minecraft.world.level.dimension.BuiltinDimensionTypes
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.mixin.client.access.OptionsAccessor
import org.melmevik.polyplus.mixin.client.access.ParticleEngineAccessor
import java.util.OptionalDouble
import java.util.UUID
import java.util.concurrent.CompletableFuture

object LobbyScene {

    enum class Phase {
        IDLE,
        LOADING,
        READY,
        FAILED,
    }

    @Volatile
    var phase: Phase = Phase.IDLE
        private set

    private var currentEntry: LobbySceneEntry? = null

    /** The scene currently built, or null. */
    private var live: Live? = null

    private class Loaded(val entry: LobbySceneEntry, val root: CompoundTag, val registries: LobbyRegistries)

    /** The session that owns the stage. */
    private var session: LobbySession? = null

    /** Bumped per request; a load carrying an older value is already obsolete. */
    private var loadGeneration = 0

    /** The level that was attached before a session bound the scene, restored on unbind. */
    private class Binding(val previous: ClientLevel?)

    private var binding: Binding? = null

    /** The level of the scene, set as soon as it is built. */
    @Volatile
    private var sceneLevel: ClientLevel? = null

    /** Registries reused by later loads. */
    private var cachedRegistries: LobbyRegistries? = null

    private var departNanos = 0L

    /** The FOV reported by [fovOf]. */
    private var currentFov = 0f

    /** Scenes still to try, head first. */
    private val attempts = ArrayDeque<LobbySceneEntry>()

    /** A reload arrived while a load was in flight: stop the scene once it is built. */
    private var reloadAfterLoad = false

    /** A switch is loading its replacement while the current scene keeps running. */
    private var switching = false

    private var quietSwitch = false

    private var overlayDelay = 0.0

    private var skipPending = false

    @Volatile
    private var driven: Driven? = null

    /** Ticks spent on the current load attempt. */
    private var loadingTicks = 0

    /** True while [build] runs. */
    @Volatile
    private var building = false

    /**
     * Starts a session on [sceneId], ending any earlier one. Returns null when
     * no such scene exists.
     */
    fun startSession(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): LobbySession? {
        val entry = findScene(sceneId) ?: return null
        // Any earlier session is ended first, so only one session owns the stage at a time.
        session?.let { stopSession(it) }
        if (live != null) stop()
        val owner = LobbySession(mode, inputs)
        // Bumping the generation makes any load still in flight from an earlier request drop its
        // result when it completes.
        loadGeneration++
        session = owner
        switching = false
        reloadAfterLoad = false
        attempts.clear()
        // A session tries exactly one scene; if it fails, the chain ends in FAILED.
        attempts.add(entry)
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
        return owner
    }

    /**
     * Ends [owner]'s session if it owns the stage: a built scene is stopped,
     * a load still in flight is abandoned.
     */
    fun stopSession(owner: LobbySession) {
        // Only the current owner can end the session; a stale handle does nothing.
        if (owner !== session) return
        // A built scene is torn down through stop() rather than the steps below.
        if (live != null) {
            stop()
            return
        }
        // No scene is built yet, so abandoning means making the pending load obsolete and
        // reporting IDLE.
        loadGeneration++
        session = null
        attempts.clear()
        phase = Phase.IDLE
        owner.finish(LobbyPhase.IDLE)
    }

    /** The scene level while [owner] owns the stage. */
    fun levelOf(owner: LobbySession): ClientLevel? =
        if (owner === session) live?.level else null

    /** The scene FOV for [owner], while its scene is built and visible. */
    fun fovOf(owner: LobbySession): OptionalDouble =
        if (owner === session && live != null && owner.visible) {
            OptionalDouble.of(currentFov.toDouble())
        } else {
            OptionalDouble.empty()
        }

    /**
     * Attaches the scene level to the client for [owner]. Closing the returned
     * handle restores the level that was attached before; it does nothing when
     * no binding was made.
     */
    fun bind(owner: LobbySession): AutoCloseable {
        val scene = live
        // Bindings do not nest: a non-owner, an unbuilt scene or an existing binding gets a handle
        // whose close does nothing.
        if (owner !== session || scene == null || binding != null) return AutoCloseable {}
        val mc = Minecraft.getInstance()
        val bound = Binding(mc.level)
        binding = bound
        try {
            attach(mc, scene.level, scene)
        } catch (t: Throwable) {
            binding = null
            runCatching { attach(mc, bound.previous, null) }
            throw t
        }
        return AutoCloseable { unbind(bound) }
    }

    /** Restores the level that was attached before [bound] was made. */
    private fun unbind(bound: Binding) {
        // Closing a handle twice, or one replaced by a later binding, leaves the client untouched.
        if (binding !== bound) return
        binding = null
        attach(Minecraft.getInstance(), bound.previous, null)
    }

    /**
     * Points the level sink, particle engine and renderer at [level]. While a
     * [scene] is attached the server render distance is widened for the
     * handover, then restored; chunks are requeued around the scene anchor or
     * the camera.
     */
    private fun attach(mc: Minecraft, level: ClientLevel?, scene: Live?) {
        // The distance is read before widening so the finally block restores the caller's value
        // even if setLevel throws.
        val distance = reach(mc)
        if (scene != null) setReach(mc, 8)
        try {
            LobbyCompat.levelSink(mc).setLevel(level)
        } finally {
            setReach(mc, distance)
        }
        // A scene with its own particle engine leaves the shared one alone.
        if (live?.particles == null) {
            mc.particleEngine.setLevel(level)
        }
        mc.gameRenderer.setLevel(level)
        // With no level there is nothing to requeue.
        if (level == null) return
        val anchor = when {
            scene != null -> LobbyCompat.chunkOf(LobbyCompat.blockAt(scene.stage.anchor))
            else -> {
                val eye = mc.cameraEntity ?: mc.player
                if (eye != null) LobbyCompat.chunkOf(eye.blockPosition()) else null
            }
        }
        // Without an anchor or camera, requeueing is centred on chunk 0, 0.
        LobbyCompat.requeueChunks(mc, level, anchor?.x ?: 0, anchor?.z ?: 0, 34)
    }

    /** The server render distance the client currently uses. */
    private fun reach(mc: Minecraft): Int = (mc.options as OptionsAccessor).`polyplus$serverRenderDistance`()

    private fun setReach(mc: Minecraft, reach: Int) = mc.options.setServerRenderDistance(reach)

    /** Outside embedded mode particles are always allowed; embedded, only once the scene has its own engine. */
    fun particlesAllowed(): Boolean = !embedded || live?.particles != null

    /**
     * Rebuilds the scene. Ignored while embedded or while a session with
     * inputs owns the stage.
     */
    fun reload() {
        if (embedded || session?.inputs != null) return
        // A reload during LOADING is deferred until the scene is built, because there is nothing
        // to stop yet.
        when (phase) {
            Phase.LOADING -> reloadAfterLoad = true
            Phase.READY, Phase.FAILED -> stop()
            Phase.IDLE -> Unit
        }
    }

    /**
     * Loads [entries] in order in place of the running scene, which keeps
     * running until a replacement is built. Returns false when no switch can
     * start now.
     */
    fun switchTo(entries: Array<LobbySceneEntry>, quiet: Boolean = false): Boolean {
        // A switch needs a built scene and no other switch, departure, open wardrobe, embedding or
        // session inputs.
        if (phase != Phase.READY || switching || departNanos != 0L || LobbyWardrobe.open || embedded || session?.inputs != null) return false
        switching = true
        quietSwitch = quiet
        attempts.clear()
        attempts.addAll(entries)
        tryNext()
        return true
    }

    /** Loads the next entry in [attempts] off-thread, or ends the chain when none is left. */
    private fun tryNext() {
        // Every attempt starts its tick count from zero.
        loadingTicks = 0
        // The chain ends when the queue is empty. A switch that runs out of entries leaves the
        // running scene as it is. A session reports FAILED.
        val entry = attempts.removeFirstOrNull() ?: return run {
            // Every entry failed: a failed switch keeps the current scene running.
            if (switching) switching = false else {
                phase = Phase.FAILED
                session?.finish(LobbyPhase.FAILED)
            }
        }
        val mc = Minecraft.getInstance()
        // The generation is captured now and compared on completion, so a load replaced in the
        // meantime is ignored.
        val generation = loadGeneration
        val future = CompletableFuture.supplyAsync({
            val root = LobbySceneStore.read(entry)
            check(LobbySnapshot.compatible(root, entry.bundled)) { "Scene ${entry.id} was saved by another game version" }
            val resolved = LobbySnapshot.withDimension(entry, root)
            // Registries are loaded once and reused; enter() stores them in cachedRegistries.
            val registries = cachedRegistries ?: LobbyRegistries.load()
            Loaded(resolved, root, registries)
        }, Util.ioPool())
        // Completion runs on the client's main executor, so scene state only changes on that
        // thread. The result is non-null whenever error is null.
        future.whenCompleteAsync({ loaded, error ->
            when {
                // A newer request replaced this load.
                generation != loadGeneration -> Unit
                else -> if (error != null) fail(entry, error) else enter(mc, loaded!!)
            }
        }, LobbyCompat.mainExecutor(mc))
    }

    /** Logs a failed load and moves on to the next entry. */
    private fun fail(entry: LobbySceneEntry, error: Throwable) {
        LOBBY_LOGGER.warn("Scene {} did not load", entry.id, error)
        tryNext()
    }

    /** Builds a freshly loaded scene and puts it on the stage. */
    private fun enter(mc: Minecraft, loaded: Loaded) {
        // The old scene is stopped only now, once its replacement has loaded, so it runs without a
        // gap during the load.
        if (switching) {
            switching = false
            // The scene being replaced is gone or a world was joined: drop the switch.
            if (phase != Phase.READY || mc.level != null) return
            stop()
            overlayDelay = -0.7
            skipPending = quietSwitch
        }
        // The client already joined a world: give up the scene.
        if (mc.level != null && !embedded) {
            reloadAfterLoad = false
            phase = Phase.IDLE
            session?.finish(LobbyPhase.IDLE)
            session = null
            return
        }
        Util.getNanos()
        cachedRegistries = loaded.registries
        loaded.registries.bindStaticTags()
        // The flag is cleared in finally so a throwing build does not leave it set.
        building = true
        val created = try {
            build(mc, loaded)
        } finally {
            building = false
        }
        setCurrentId(loaded.entry.id)
        currentEntry = loaded.entry
        LobbyReveal.next()
        if (embedded) {
            created.particles = ParticleEngine(
                created.level,
                (mc.particleEngine as ParticleEngineAccessor).`polyplus$resources`(),
            )
        }
        // A driven scene starts already running.
        if (driven != null) {
            created.started = true
        }
        live = created
        sceneLevel = created.level
        phase = Phase.READY
        session?.markBuilt()
        LobbyEvents.built(created.level)
        // A reload that arrived during loading is applied now that the scene exists to stop.
        if (reloadAfterLoad) {
            reloadAfterLoad = false
            stop()
            return
        }
    }

    private fun build(mc: Minecraft, loaded: Loaded): Live {
        val registries = loaded.registries.access
        val cookie = CommonListenerCookie(
            LevelLoadTracker(),
            mc.gameProfile,
            mc.telemetryManager.createWorldSessionManager(false, null, null, UUID.randomUUID()),
            registries,
            FeatureFlags.DEFAULT_FLAGS,
            "polyplus-lobby",
            null,
            null,
            mapOf(),
            null,
            mapOf(),
            ServerLinks.EMPTY,
            mapOf(),
            false,
        )
        val listener = LobbyCompat.quietly {
            ClientPacketListener(
                mc,
                LobbyCompat.offlineConnection(),
                cookie,
            )
        }
        // The dimension type must exist in the loaded registries.
        val dimension = when (loaded.entry.realm) {
            LobbyRealm.NETHER -> BuiltinDimensionTypes.NETHER to Level.NETHER
            LobbyRealm.END -> BuiltinDimensionTypes.END to Level.END
            LobbyRealm.OVERWORLD -> BuiltinDimensionTypes.OVERWORLD to Level.OVERWORLD
        }.let { (type, id) -> registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(type) to id }
        val root = loaded.root
        // The radius defaults to 6 chunks. The level is given two more: 6 → 8.
        val radius = root.getIntOr("radius", 6)
        val level = ClientLevel(
            listener,
            ClientLevel.ClientLevelData(Difficulty.PEACEFUL, false, false),
            dimension.second,
            dimension.first,
            radius + 2,
            2,
            LobbyCompat.levelSink(mc),
            false, // not a debug world
            0L,
            63,
        )
        // The level is published before it is populated, so it can be reached while the build is
        // still running.
        sceneLevel = level
        // When embedded, the client's level, particles and renderer are not touched here.
        if (!embedded) {
            setReach(mc, 8)
            LobbyCompat.levelSink(mc).setLevel(level)
            mc.particleEngine.setLevel(level)
            mc.gameRenderer.setLevel(level)
            setReach(mc, 0)
        }
        // The anchor is required and must have at least three entries: x, y, z.
        val anchorCoords = root.optIntArray("anchor") ?: error("Required value was null.")
        val anchor = BlockPos(anchorCoords[0], anchorCoords[1], anchorCoords[2])
        val center = LobbyCompat.chunkOf(anchor)
        populate(level, root, center, radius)
        val gameMode = MultiPlayerGameMode(mc, listener)
        val rig = gameMode.createPlayer(
            level,
            StatsCounter(),
            ClientRecipeBook(),
            ItemActivation(),
        )
        rig.noPhysics = true
        // Fixed entity id for the scene's player.
        rig.id = 1347174745
        return finishBuild(mc, loaded, listener, level, gameMode, rig, anchor)
    }
}
