package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import java.util.function.BooleanSupplier
import kotlin.collections.ArrayDeque
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.AvatarRole
import org.melmevik.polyplus.api.lobby.LobbyState
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess

object LobbyScene {

    private class Binding(val previous: ClientLevel?)

    enum class Phase { IDLE, LOADING, READY, FAILED }

    private const val VIEW_DISTANCE = 8
    private const val SHADOW_REACH = 0.08
    private const val TEAM = "lobby"
    private const val FRIEND_SYNC_TICKS = 40
    private const val COSMETIC_RETRY_TICKS = 100
    private const val CAMERA_FOV = 34.0f
    private const val FIRST_AVATAR_ID = 1347174746
    private const val HEAD_LABEL_OFFSET = 0.42
    private const val SWAY_YAW_DEGREES = 1.4
    private const val SWAY_PITCH_DEGREES = 0.4
    private const val HEAD_TURN_RANGE = 30.0f
    private const val SPEAKER_TURN_RANGE = 75.0f
    private const val HOLOGRAM_TURN_RANGE = 12.0f
    private const val IDLE_BODY_SHARE = 0.18f
    private const val SPEAKER_BODY_SHARE = 0.2f
    private const val SPEAKER_PITCH_SHARE = 0.3f
    const val INTRO_SECONDS = 2.5
    private const val CRANE_SECONDS = 5.0
    /**
     * 4 seconds in nanoseconds.
     */
    private const val START_WAIT_NANOS = 4000000000L
    private const val STALL_TICKS = 400
    private const val LABEL_HEAD_SHARE = 0.9
    private const val LABEL_BODY_SHARE = 0.5
    private const val LABEL_SIGHT_SLACK = 0.5
    private const val OPENING_SECONDS = 5.0
    private const val WAVE_LEAD_SECONDS = 2.0
    private const val FIRST_DISTANCE = 46.0f
    private const val SNOW_BOX_HEIGHT = 11.0
    private const val SNOW_ATTEMPTS = 6
    private const val SNOW_CHANCE = 0.35
    private const val FOG_START_MARGIN = 18.0f
    private const val FOG_END_MARGIN = 64.0f
    private const val SNOW_BOX = 16.0
    private const val FOCUS_RATE = 5.5
    private const val FOCUS_RETURN_RATE = 4.2
    private const val FOCUS_DEPART_RATE = 9.0
    private const val MIN_LENS_DEPTH = 0.5
    private const val WALL_MARGIN = 0.4
    private const val MIN_WALL_DISTANCE = 1.5
    private const val WALL_RELEASE_RATE = 2.0
    private const val DEPART_SECONDS = 0.75
    private const val LOOP_TICK = 23000L
    private const val LOOP_RESUME = 3000L
    private const val OVERLAY_SECONDS = 4.2
    private const val RETURN_OVERLAY_SECONDS = 0.4
    private const val OVERLAY_FADE_SECONDS = 0.7
    private const val CAST_LIGHT = 14680288
    private const val PORTRAIT_LIGHT = 15728880
    private const val CLEAR_RADIUS = 7
    private const val CLEAR_DEPTH = 5.0
    private const val DAY_FOG_START = 34.0f
    private const val DAY_FOG_END = 82.0f
    private const val NETHER_FOG_START = 6.0f
    private const val NETHER_FOG_END = 52.0f
    private const val DEPART_REACH = 0.9
    private const val DEPART_FOV = 96.0f
    private const val RETURN_SECONDS = 0.6
    private const val SKY_REVEAL_SECONDS = 0.7
    private const val SKY_RETURN_SECONDS = 0.75
    private const val WHITE_OUT_SECONDS = 0.3
    private const val SKY_PITCH = -58.0
    private const val SKY_PITCH_SWAY = 1.5
    private const val SKY_RISE = 3.0
    private const val SKY_YAW_RATE = 1.2
    private const val SKY_FLOAT = 1.5
    private const val SKY_FLOAT_SECONDS = 20.0
    private const val SKY_LENS = 96.0
    private const val PARALLAX_YAW_DEGREES = 1.6
    private const val PARALLAX_PITCH_DEGREES = 0.45
    private const val PARALLAX_RATE = 6.0
    private const val PARALLAX_REST_RATE = 2.5
    private const val PARALLAX_FOCUS_SHARE = 0.5
    private const val CULL_MARGIN_DEGREES = 8.0f
    private const val DRESS_FLAGS = 18
    private const val REQUEUE_RADIUS = 34
    private const val TICKS_PER_SECOND = 20.0
    /**
     * At 20 ticks per second this is 120 seconds of simulation.
     */
    private const val MAX_SIM_TICKS = 2400L
    private const val GAZE_WARM_TICKS = 20L
    private const val DAY_TICKS = 24000L
    /**
     * This is a quarter of the 24000-tick day.
     */
    private const val DEFAULT_CLOCK = 6000L
    private const val HOVER_LINGER_SECONDS = 1.4
    private const val TAG_HEIGHT = 0.045
    private const val TAG_CHAR = 0.013
    private const val TAG_PAD = 0.03
    private const val TAG_YOU = 0.04

    @Volatile
    var phase: Phase = Phase.IDLE
        private set

    /**
     * Held as Compose state, so anything composed from it recomposes when it changes.
     */
    var focused: String? by mutableStateOf(null)
        private set

    @Volatile
    var labels: List<Label> = emptyList()
        private set

    @Volatile
    var overlayAlpha: Float = 0f
        private set

    @Volatile
    var departProgress: Float = 0f
        private set

    var currentId: String? by mutableStateOf(null)
        private set

    /** The entry behind the avatar now on the stand. */
    private var currentEntry: LobbySceneEntry? = null

    private var live: Live? = null
    private var session: LobbySession? = null
    private var loadGeneration = 0
    private var saved: Saved? = null
    private var binding: Binding? = null

    @Volatile
    private var sceneLevel: ClientLevel? = null

    /** Whether the scene's level and camera are swapped into the client right now. */
    @Volatile
    private var swappedIn = false

    private var cachedRegistries: LobbyRegistries? = null
    private var selected: LobbyAvatar? = null

    private val focusBlend = LobbyEase()
    /** The point the camera aims at while a body is held. */
    private val focusAimX = LobbyEase()
    private val focusAimY = LobbyEase()
    private val focusAimZ = LobbyEase()
    private val focusReach = LobbyEase()
    private var focusSubject: Vec3? = null
    private var lensRange = 0.0
    private val parallaxX = LobbyEase()
    private val parallaxY = LobbyEase()
    /**
     * The focus eases are a subset of the camera eases. Keep both arrays in step when adding an
     * ease.
     */
    private val focusEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach)
    private val cameraEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach, parallaxX, parallaxY)
    private var departNanos = 0L
    private var returnNanos = 0L
    private var returnPush = 0.0
    private var lastPush = 0.0
    private var skyNanos = 0L
    private var skyReturn = false
    private var outNanos = 0L
    private var skyBase = Vec3(0.0, 0.0, 0.0)
    private var skyYaw = 0.0
    private var joinHeld = false
    private var heldFor: Any? = null
    private var restedPointer: Pair<Double, Double>? = null
    private var focusPointer: Pair<Double, Double>? = null
    private var releasing = false
    private var currentFov = CAMERA_FOV
    private var currentDistance = FIRST_DISTANCE
    private val attempts = ArrayDeque<LobbySceneEntry>()
    private var reloadAfterLoad = false
    private var switching = false
    private var quietSwitch = false
    private var lastPoseTime = 0.0
    private var wallReach = Double.POSITIVE_INFINITY
    private var departDone: (() -> Unit)? = null
    private var departed: (() -> Unit)? = null
    private var overlayDelay = OVERLAY_SECONDS
    private var skipPending = false

    /** The run driving the scene, if any. */
    @Volatile
    private var driven: Driven? = null

    /** Whether motion follows the simulated tick rather than wall time. */
    private var simulating = false
    private var inputsFailed = false
    private var hoveredTag: String? = null
    private var leftTag: String? = null
    private var leftAt = 0.0
    private var abandoning = false
    private var loadingTicks = 0

    @Volatile
    private var building = false

    @Volatile
    private var reloadDone: BooleanSupplier? = null

    private val projector = Projector()

    @JvmStatic
    fun showing(): Boolean = shown() != null

    fun revealStarted(): Boolean = live?.started ?: false

    fun startupReveal(seconds: Double) {
        overlayDelay = seconds
    }

    @JvmStatic
    fun ownsFrame(): Boolean =
        !swappedIn && embedded && live != null && session?.visible == true

    @JvmStatic
    fun cameraFov(original: Float): Float = if (swappedIn) currentFov else original

    @JvmStatic
    fun cullingFov(original: Float): Float =
        if (swappedIn) minOf(original, currentFov + CULL_MARGIN_DEGREES) else original

    /** Avatars get portrait lighting while the wardrobe is open, cast lighting otherwise. */
    @JvmStatic
    fun lightFor(entity: Entity, original: Int): Int =
        if (swappedIn && entity is LobbyAvatar) {
            if (LobbyWardrobe.open) PORTRAIT_LIGHT else CAST_LIGHT
        } else {
            original
        }

    @JvmStatic
    fun terrainActive(): Boolean = swappedIn

    @JvmStatic
    fun heldRig(): Entity? = if (swappedIn) live?.rig else null

    @JvmStatic
    fun hasRealPlayer(): Boolean =
        if (swappedIn) saved?.player != null else Minecraft.getInstance().player != null

    @JvmStatic
    fun waveClock(): Float = (waveTicks() / TICKS_PER_SECOND).toFloat()

    @JvmStatic
    fun waveAim(): Float = currentDistance

    @JvmStatic
    fun shadowDistance(distance: Double): Double =
        if (terrainActive()) distance * SHADOW_REACH else distance

    fun wornTextures(): Set<Identifier> =
        (live?.avatars ?: emptyList()).flatMapTo(HashSet()) { avatar ->
            (avatar as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped().map { it.cosmetic.texture }
        }

    fun tick(): Long {
        val scene = live
        // A driven run reads the scene's simulated tick. Otherwise wall time is converted at 20
        // ticks per second, so 2.5 s gives tick 50.
        return if (scene != null && driven != null) scene.simTick else (elapsed() * TICKS_PER_SECOND).toLong()
    }

    /**
     * Under simulation, seconds come from whole ticks, so motion advances in 0.05 s steps and does
     * not follow frame time.
     */
    fun motionSeconds(): Double = if (simulating) tick() / TICKS_PER_SECOND else elapsed()

    fun drivenReveal(): LobbyReveal? = driven?.reveal

    fun state(): LobbyState? {
        // Returns null when nothing is shown or no avatar is marked local.
        val scene = shown() ?: return null
        val local = scene.avatars.firstOrNull { it.isLocal } ?: return null
        // The local avatar is left out here and reported once as SELF.
        val others = scene.avatars.filterNot { it.isLocal }.map { avatar ->
            // Avatars resting on one of the stage's slots belong to the party.
            val role = if (scene.stage.slots.any { it === avatar.rest }) AvatarRole.PARTY else AvatarRole.BACKGROUND
            Avatar(avatar.uuid, avatar.displayName, role)
        }
        return LobbyState(
            1,
            currentId ?: "",
            LobbyReveal.active.id,
            elapsed(),
            scene.mood.clock,
            Avatar(local.uuid, local.displayName, AvatarRole.SELF),
            Collections.unmodifiableList(others),
        )
    }
}
