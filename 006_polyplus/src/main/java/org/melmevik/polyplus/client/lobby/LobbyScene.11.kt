package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.pets.PetManager
import kotlin.math.atan2
import kotlin.random.Random

object LobbyScene {
    /** Where the scene is in its life. */
    enum class Phase { IDLE, LOADING, READY, FAILED }

    @Volatile
    var phase: Phase = Phase.IDLE

    @Volatile
    var labels: List<Label> = emptyList()

    @Volatile
    var overlayAlpha: Float = 0f

    @Volatile
    var departProgress: Float = 0f

    /** The built scene, or null while none is live. */
    private var live: Live? = null
    private var session: LobbySession? = null
    private var loadGeneration: Int = 0
    private var saved: Saved? = null
    private var binding: Binding? = null

    @Volatile
    private var sceneLevel: ClientLevel? = null

    @Volatile
    private var swappedIn: Boolean = false
    private var selected: LobbyAvatar? = null
    private var focusSubject: Vec3? = null
    private val cameraEases: Array<LobbyEase>
    private var departNanos: Long = 0L
    private var returnNanos: Long = 0L
    private var lastPush: Double = 0.0
    private var skyNanos: Long = 0L
    private var skyReturn: Boolean = false
    private var outNanos: Long = 0L
    private var joinHeld: Boolean = false
    private var heldFor: Any? = null
    private var focusPointer: Pair<Double, Double>? = null
    /** Set while the scene is being released. */
    private var releasing: Boolean = false
    private var currentFov: Float = 0f
    private var reloadAfterLoad: Boolean = false
    private var switching: Boolean = false
    private var wallReach: Double = 0.0
    private var departDone: (() -> Unit)? = null
    private var departed: (() -> Unit)? = null
    private var overlayDelay: Double = 0.0
    private var skipPending: Boolean = false

    @Volatile
    private var driven: Driven? = null
    private var inputsFailed: Boolean = false
    private var hoveredTag: String? = null
    private var leftTag: String? = null

    /** The level that was bound before the scene took over. */
    private class Binding(val previous: ClientLevel?)

    /** Keeps the local avatar's pet in line with the locally equipped pet cosmetic. */
    private fun syncLocalPet(avatar: LobbyAvatar) {
        val pet = CosmeticCatalog.localEquipped().equipped[BodySlot.Pet]
            ?.takeIf { CosmeticAssetCache.getPetDefinition(it) != null }
        if (pet != null) {
            PetManager.ensurePet(avatar.uuid, pet)
        } else if (PetManager.currentPetCosmeticId(avatar.uuid) != null) {
            PetManager.despawn(avatar.uuid)
        }
    }

    private fun ambient(scene: Live) {
        if (!scene.started) return
        val level = scene.level
        val aim = scene.stage.anchor
        if (scene.mood.snow && particlesAllowed()) {
            repeat(6) {
                // Six tries at 0.35 each give about 2.1 flakes per call on average.
                if (Random.nextDouble() < 0.35) {
                    val x = aim.x + Random.nextDouble(-16.0, 16.0)
                    val z = aim.z + Random.nextDouble(-16.0, 16.0)
                    val y = aim.y + Random.nextDouble(0.0, 11.0)
                    level.addAlwaysVisibleParticle(ParticleTypes.WHITE_ASH, x, y, z, 0.015, -0.035, 0.01)
                }
            }
        }
        // While the scene is driven, landings are not consumed and no avatar waves.
        if (driven != null) return
        for (avatar in scene.avatars) {
            if (avatar.consumeLanded()) land(avatar)
        }
    }

    private fun land(avatar: LobbyAvatar) {
        if (avatar.pose == Pose.STANDING && !avatar.spectral) LobbyEntrance.wave(avatar)
    }

    /**
     * Idle behaviour of a landed avatar: its gaze wanders and, unless it is steered or
     * spectral, turns toward the current speaker.
     */
    private fun idle(avatar: LobbyAvatar, speaker: LobbyAvatar?, time: Double, elapsed: Double) {
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val gaze = avatar.gaze
        if (LobbyGrab.steer(avatar)) { gaze.drive(avatar, elapsed); return }
        val spectral = avatar.spectral
        val amp = if (spectral) 12f else 30f
        // The landed tick becomes seconds at 20 ticks per second, and a negative tick counts as
        // zero.
        gaze.wander(time, amp, avatar.landedTick.coerceAtLeast(0L) / 20.0)
        val rest = avatar.rest.yaw
        val steered = avatar.isLocal && LobbyFraming.steer(avatar, time)
        if (!steered && !spectral && speaker != null && speaker !== avatar) {
            val from = avatar.position()
            val to = speaker.position()
            // This gives the yaw that faces the speaker. A speaker one block along +x (dx = 1, dz
            // = 0) gives atan2(-1, 0) = -90°.
            val toward = Math.toDegrees(atan2(-(to.x - from.x), to.z - from.z)).toFloat()
            // Wrapping keeps the turn short. Toward 170° from a rest of -170° is 340°, which wraps
            // to -20°. The result is then clamped to ±75°.
            val turn = Mth.wrapDegrees(toward - rest).coerceIn(-75f, 75f)
            gaze.aim(rest + turn, gaze.wanderPitch * 0.3f, rest + turn * 0.2f)
        } else if (!steered) {
            gaze.aim(rest + gaze.wanderYaw, gaze.wanderPitch, rest + gaze.wanderYaw * 0.18f)
        }
        gaze.greet(if (spectral) 0f else gaze.greeting(time))
        gaze.drive(avatar, elapsed)
    }

    /** Unhooks the camera and the renderers from the scene level, unless the scene is embedded. */
    private fun detach(mc: Minecraft) {
        // An embedded scene leaves the camera and renderers bound.
        if (embedded) return
        mc.cameraEntity = null
        LobbyCompat.levelSink(mc).level = null
        mc.particleEngine.setLevel(null)
        mc.gameRenderer.setLevel(null)
    }

    /**
     * Runs a stage and abandons the scene if it throws, instead of propagating; fatal VM
     * errors other than a stack overflow still propagate. The stage is named in the log.
     */
    private inline fun guarded(stage: String, block: () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            // Errors such as running out of memory are rethrown because the scene cannot be torn
            // down reliably after them; a stack overflow has already unwound, so it is treated
            // like any other failure.
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon(stage, error)
        }
    }

    /** Guards [abandon] against re-entering itself. */
    private var abandoning: Boolean = false

    private fun abandon(stage: String, error: Throwable) {
        // Release can fail back into a guarded stage, which would call abandon again; the flag
        // stops that loop and is cleared in the finally block.
        if (abandoning) return
        abandoning = true
        try {
        LOBBY_LOGGER.error("Lobby scene {} failed, returning to the menu", stage, error)
        try {
            release(LobbyPhase.FAILED)
        } catch (cleanup: Throwable) {
            // cleanup itself failed, so clear by hand, the scene must be gone at any price
            LOBBY_LOGGER.error("Lobby scene cleanup failed", cleanup)
            scrap()
        }
        // Set last because release leaves the phase at IDLE; moving this earlier would let that
        // reset overwrite FAILED.
        phase = Phase.FAILED
        } finally { abandoning = false }
    }

    /**
     * Tears the scene down by hand when release itself threw: clears the state and runs every
     * cleanup step, ignoring any step that fails.
     */
    private fun scrap() {
        val mc = Minecraft.getInstance()
        // each step may throw again when end died midway, so none of this is trusted to run
        runCatching { end() }
        saved = null
        swappedIn = false
        // The session is read here, before it is cleared below, so it can still be finished as
        // failed at the end.
        binding = null
        val owner = session
        // Bumping the generation orphans any load still running, so its result is ignored.
        loadGeneration++
        live = null
        session = null
        sceneLevel = null
        driven = null
        labels = emptyList()
        overlayAlpha = 0f
        departProgress = 0f
        departNanos = 0L
        returnNanos = 0L
        lastPush = 0.0
        skyNanos = 0L
        skyReturn = false
        outNanos = 0L
        joinHeld = false
        heldFor = null
        departDone = null
        departed = null
        selected = null
        runCatching { setFocused(null) }
        runCatching { setCurrentId(null) }
        runCatching { LobbySky.setMood(LobbyMood.NEUTRAL) }
        runCatching { LobbyHologram.reset() }
        runCatching { LobbyFraming.reset() }
        runCatching { LobbyWardrobe.reset() }
        runCatching { LobbyHerobrine.stop() }
        runCatching { LobbyAntics.reset() }
        runCatching { LobbyGrab.reset() }
        runCatching { detach(mc) }
        runCatching { owner?.finish(LobbyPhase.FAILED) }
        runCatching { LobbyEvents.ended() }
    }

    /** Releases the scene, finishing its session as idle. */
    @JvmStatic
    fun stop() = release(LobbyPhase.IDLE)

    /** Puts the play world back and resets the scene state. */
    private fun release(result: LobbyPhase) {
        // any in-flight load is now orphaned
        loadGeneration++
        switching = false
        reloadAfterLoad = false
        val live = live
        // With no built scene, a phase other than LOADING means the session can be finished at
        // once. A load still in progress is stopped through its session instead.
        if (live == null) {
            // no scene built yet: a pending load is stopped through its session
            if (phase != Phase.LOADING) { phase = Phase.IDLE; session?.finish(result); session = null }
            else session?.let { stopSession(it) }
            return
        }
        val scene = live
        val mc = Minecraft.getInstance()
        // The scene is ended before the previous level is bound back, so nothing of the scene runs
        // against the restored level.
        end()
        binding?.let { unbind(it) }
        // The session is read before it is cleared, because it decides whether the pet is
        // despawned and it is finished last.
        val owner = session
        val inside = owner?.embedded == true
        this.live = null
        setCurrentId(null)
        LobbySky.setMood(LobbyMood.NEUTRAL)
        overlayDelay = 0.4
        skipPending = false
        labels = emptyList()
        overlayAlpha = 0f
        departProgress = 0f
        departNanos = 0L
        returnNanos = 0L
        lastPush = 0.0
        skyNanos = 0L
        skyReturn = false
        outNanos = 0L
        joinHeld = false
        heldFor = null
        departDone = null
        selected = null
        currentFov = 34f
        for (ease in cameraEases) {
            ease.snap(0.0)
        }
        focusSubject = null
        focusPointer = null
        wallReach = Double.POSITIVE_INFINITY
        releasing = false
        phase = Phase.IDLE
        setFocused(null)
        driven = null
        inputsFailed = false
        hoveredTag = null
        leftTag = null
        LobbyWardrobe.reset()
        LobbyHerobrine.stop()
        LobbyAntics.reset()
        LobbyGrab.reset()
        LobbyHologram.reset()
        LobbyFraming.reset()
        // When the scene is embedded, the local avatar's pet is left in place.
        if (!inside) scene.avatars.firstOrNull { it.isLocal }?.let { PetManager.despawn(it.uuid) }
        detach(mc)
        this.session = null
        sceneLevel = null
        // A failed close is only logged, so the session is still finished and the end event still
        // fires.
        runCatching { scene.level.close() }.onFailure { LOBBY_LOGGER.warn("Level close failed", it) }
        LOBBY_LOGGER.info("Scene released")
        // Called only after every field is reset and the phase is IDLE, so a callback that starts
        // a new scene finds clean state.
        owner?.finish(result)
        LobbyEvents.ended()
    }
}
