package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.function.BooleanSupplier
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_94584382
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess

/** Drives the menu lobby. Owns the phase lifecycle, camera, focus and fade. */
object LobbyScene {
    /** Holds the level the scene level stands in for. */
    private class Binding(val previous: C_34399650?)

    enum class Phase { IDLE, LOADING, READY, FAILED }

    /** Projects world points to screen coordinates through the scene camera. */
    private class Projector {
        /**
         * Hold the result of the most recent project call and are overwritten by each call, so
         * read them before projecting again.
         */
        var x = 0.0
        var y = 0.0
        private var renderer: C_03140863? = null
        /**
         * Zero until begin sets it.
         */
        private var fov = 0.0f

        fun begin(renderer: C_03140863, fov: Float) {
            this.renderer = renderer
            this.fov = fov
        }

        fun project(px: Double, py: Double, pz: Double) {
            // Requires begin to have run first: with no renderer set, the non-null assertion
            // throws.
            val projected = LobbyCompat.project(renderer!!, C_94584382(px, py, pz), fov)
            x = projected.f_96140729
            y = projected.f_95060918
        }
    }

    private const val VIEW_DISTANCE = 8
    /**
     * shadowDistance multiplies by this while the terrain is active, so a distance of 64 becomes
     * 5.12.
     */
    private const val SHADOW_REACH = 0.08
    private const val TEAM = "lobby"
    /**
     * At 20 ticks per second, 40 ticks is 2 s.
     */
    private const val FRIEND_SYNC_TICKS = 40
    /**
     * 100 ticks is 5 s.
     */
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
     * 4,000,000,000 ns is 4 s.
     */
    private const val START_WAIT_NANOS = 4000000000L
    /**
     * 400 ticks is 20 s.
     */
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
    /**
     * Converts between ticks and seconds in tick, waveClock and motionSeconds.
     */
    private const val TICKS_PER_SECOND = 20.0
    /**
     * 2400 ticks is 120 s at 20 ticks per second.
     */
    private const val MAX_SIM_TICKS = 2400L
    /**
     * 20 ticks is one second.
     */
    private const val GAZE_WARM_TICKS = 20L
    private const val DAY_TICKS = 24000L
    private const val DEFAULT_CLOCK = 6000L
    private const val HOVER_LINGER_SECONDS = 1.4
    private const val TAG_HEIGHT = 0.045
    private const val TAG_CHAR = 0.013
    private const val TAG_PAD = 0.03
    private const val TAG_YOU = 0.04

    /**
     * Volatile so other threads see phase changes. Only this object sets it.
     */
    @Volatile var phase: Phase = Phase.IDLE
        private set
    /**
     * Compose state, so composables that read it recompose when the focus changes.
     */
    var focused: String? by mutableStateOf(null)
        private set
    /**
     * Replaced as a whole list rather than edited in place, and volatile so readers on other
     * threads see the new list.
     */
    @Volatile var labels: List<Label> = emptyList()
        private set
    @Volatile var overlayAlpha = 0f
        private set
    @Volatile var departProgress = 0f
        private set

    /**
     * Compose state, so the UI follows scene switches.
     */
    var currentId: String? by mutableStateOf(null)
        private set
    private var currentEntry: LobbySceneEntry? = null
    private var live: Live? = null

    private var session: LobbySession? = null
    private var loadGeneration = 0

    // The game's own state, kept while the scene level is swapped in.
    private var saved: Saved? = null

    // Holds the level the scene level stands in for.
    private var binding: Binding? = null

    /** The scene level the live lobby renders. */
    @Volatile private var sceneLevel: C_34399650? = null

    /** True while the scene level is swapped in. */
    @Volatile private var swappedIn = false

    // The avatar worn in this scene.
    private var selected: LobbyAvatar? = null

    // Eases steering the camera toward a focused subject.
    private val focusBlend = LobbyEase()
    private val focusAimX = LobbyEase()
    private val focusAimY = LobbyEase()
    private val focusAimZ = LobbyEase()
    private val focusReach = LobbyEase()
    private var focusSubject: C_94584382? = null
    private var lensRange = 0.0

    // Camera drift eased toward the pointer.
    private val parallaxX = LobbyEase()
    private val parallaxY = LobbyEase()
    /**
     * focusEases is a subset of cameraEases. The focus eases are listed in both arrays, so an
     * added focus ease belongs in both, and a parallax ease only in cameraEases.
     */
    private val focusEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach)
    private val cameraEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach,
        parallaxX, parallaxY)
    private var departNanos = 0L
    private var returnNanos = 0L
    private var returnPush = 0.0
    private var lastPush = 0.0

    // Timing of the sky reveal and the return from it.
    private var skyNanos = 0L
    private var skyReturn = false
    private var outNanos = 0L
    private var skyBase = C_94584382(0.0, 0.0, 0.0)
    private var skyYaw = 0.0
    private var joinHeld = false
    private var heldFor: Any? = null

    private var restedPointer: Pair<Double, Double>? = null
    private var focusPointer: Pair<Double, Double>? = null
    private var releasing = false

    /**
     * The camera starts at these values, and waveAim reports currentDistance.
     */
    private var currentFov = CAMERA_FOV
    private var currentDistance = FIRST_DISTANCE

    private val attempts = ArrayDeque<LobbySceneEntry>()
    private var reloadAfterLoad = false
    private var switching = false
    private var quietSwitch = false
    private var lastPoseTime = 0.0

    // How far the camera may pull back before meeting a wall.
    private var wallReach = Double.POSITIVE_INFINITY

    private var departDone: (() -> Unit)? = null
    private var departed: (() -> Unit)? = null

    // Delay before the overlay; set by startupReveal.
    private var overlayDelay = OVERLAY_SECONDS

    private var skipPending = false

    /**
     * tick reads live's sim tick only when both driven and live are set. Otherwise it falls back
     * to elapsed time.
     */
    @Volatile private var driven: Driven? = null
    private var simulating = false
    private var inputsFailed = false
    private var hoveredTag: String? = null
    private var leftTag: String? = null
    private var leftAt = 0.0
    private var abandoning = false
    private var loadingTicks = 0
    /**
     * Volatile because it is read from more than one thread.
     */
    @Volatile private var building = false
    @Volatile private var reloadDone: BooleanSupplier? = null
    private val projector = Projector()

    /**
     * JvmStatic lets Java callers use this as a static method on LobbyScene.
     */
    @JvmStatic
    fun showing(): Boolean = shown() != null

    /**
     * False while there is no live scene.
     */
    fun revealStarted(): Boolean = live?.started ?: false

    fun startupReveal(seconds: Double) {
        overlayDelay = seconds
    }

    /** True while the embedded lobby draws the frame without its level swapped in. */
    @JvmStatic
    fun ownsFrame(): Boolean = !swappedIn && embedded && live != null && session?.visible == true

    /** The scene camera's FOV while swapped in. */
    @JvmStatic
    fun cameraFov(original: Float): Float = if (swappedIn) currentFov else original

    /** Culls with the scene camera's FOV plus a margin while swapped in. */
    @JvmStatic
    fun cullingFov(original: Float): Float =
        if (swappedIn) minOf(original, currentFov + CULL_MARGIN_DEGREES) else original

    /** Fixed light for lobby avatars while swapped in, brighter with the wardrobe open. */
    @JvmStatic
    fun lightFor(entity: C_42232651, original: Int): Int =
        if (swappedIn && entity is LobbyAvatar) if (LobbyWardrobe.open) PORTRAIT_LIGHT else CAST_LIGHT
        else original

    /** True while the scene level is swapped in. */
    @JvmStatic
    fun terrainActive(): Boolean = swappedIn

    // The rig standing in for the player while swapped in.
    @JvmStatic
    fun heldRig(): C_42232651? = if (swappedIn) live?.rig as C_42232651? else null

    /**
     * While swapped in, the game's player is held in saved, so the client's own player field
     * cannot answer this.
     */
    @JvmStatic
    fun hasRealPlayer(): Boolean = if (swappedIn) saved?.player != null
        else Minecraft.m_20213497().f_28396371 != null

    /** Wave ticks in seconds. */
    @JvmStatic
    fun waveClock(): Float = (waveTicks() / TICKS_PER_SECOND).toFloat()

    /** The current camera distance. */
    @JvmStatic
    fun waveAim(): Float = currentDistance

    /** Shortens shadows while the scene terrain is active. */
    @JvmStatic
    fun shadowDistance(distance: Double): Double =
        if (terrainActive()) distance * SHADOW_REACH else distance

    /** The cosmetic textures the scene's avatars wear. */
    fun wornTextures(): Set<C_22168528> {
        val textures = HashSet<C_22168528>()
        // With no live scene this loops over nothing and returns an empty set.
        for (avatar in live?.avatars ?: emptyList<LobbyAvatar>()) {
            // Every avatar must implement PlayerCosmeticsAccess, or this cast throws. The set
            // keeps one copy of a texture worn by several avatars.
            for (piece in (avatar as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped()) {
                textures.add(piece.cosmetic.texture)
            }
        }
        return textures
    }

    /** The driven sim tick, else the elapsed time in ticks. */
    fun tick(): Long = if (live != null && driven != null) live!!.simTick else (elapsed() * TICKS_PER_SECOND).toLong()

    /** Sim time while simulating, elapsed time otherwise. */
    fun motionSeconds(): Double = if (simulating) tick() / TICKS_PER_SECOND else elapsed()

    /**
     * Null whenever the scene is not driven.
     */
    fun drivenReveal(): LobbyReveal? = driven?.reveal
}
