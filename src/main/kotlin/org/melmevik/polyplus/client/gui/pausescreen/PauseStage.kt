package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.entity.LivingEntity
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.lobby.LobbyEase
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.Easing
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Pull-back camera for the pause shot: an ease-out arc from the live view out to a
 * height-proportional third-person framing of the player, with the lens matched to the distance
 * and the turn eased onto the aim. Closing runs the same arc back before the camera and HUD are
 * restored, unless reduced motion replaces the arc with a curtain cut.
 */
object PauseStage {

    /** Seconds for a full 0→1 glide; shorter moves scale with their travel, floored at [MIN_GLIDE]. */
    private const val GLIDE_TIME = 0.45f
    private const val MIN_GLIDE = 0.12f

    /** Share of the amount over which the hand sinks. */
    private const val HAND_SHARE = 0.12f
    private const val CURTAIN_SECONDS = 0.14f

    /** Motion scale under which the arc is replaced by a curtain cut. */
    private const val REDUCED_MOTION = 0.5f

    /** Longest inter-frame delta the glide timer will trust (see [frame]). */
    private const val MAX_FRAME = 0.1f

    /** Delta used for the first frame after entering. */
    private const val FIRST_FRAME = 0.008f

    /** Arc radius for a default-height player. */
    private const val REACH = 2.8

    /** Least clear reach (scaled) a side must offer for the shot to stage at all. */
    private const val MIN_ROOM = 1.8

    /** Stand-off kept from a blocking surface. */
    private const val WALL_MARGIN = 0.3
    private const val SHOT_SHARE = 0.56
    private const val MIN_LENS = 50f
    private const val MAX_LENS = 80f
    private const val SCREEN_X = -0.30
    private const val CHEST_SHARE = 0.56
    private const val CAMERA_SHARE = 0.72

    /** Start angle used when the live camera sits on the eyes. */
    private const val ARC_START = 120.0

    /** Horizontal offset below which the live camera counts as sitting on the eyes. */
    private const val ORBIT_MIN = 0.3

    /** Amount at which the aim has moved from the eyes to the chest, and the lead of the eased turn 2.37a / (1 + 1.37a). */
    private const val AIM_SHARE = 0.5
    private const val TURN_LEAD = 1.37f

    /**
     * Body hysteresis: the first-person body is shown once the camera is past [BODY_CLEAR] from
     * the eyes, and the mode reverted on return only under [BODY_HIDE].
     */
    private const val BODY_CLEAR = 0.35
    private const val BODY_HIDE = 0.45

    /** Tolerance when comparing a clearance with the full length. */
    private const val CLEAR_EPSILON = 0.001
    private const val MIDDLE_SHARE = 0.6
    private const val WIDTH_PROBE = 1.5
    private const val MIN_WIDTH = 2.2
    private const val HEADROOM = 0.9

    /** The avatar fades in once the amount passes [AVATAR_START], fully in after [AVATAR_SHARE] more. */
    private const val AVATAR_START = 0.10f
    private const val AVATAR_SHARE = 0.5f

    /** Billboard sits just over the head. */
    private const val TAG_LIFT = 0.42

    // Idle drift: over the first seconds the shot slowly turns and pushes in, and the pointer
    // adds a small parallax.
    private const val GLIDE_DEGREES = 5.0
    private const val GLIDE_PUSH = 0.07
    private const val GLIDE_SECONDS = 14.0
    private const val PARALLAX_YAW = 1.3
    private const val PARALLAX_RISE = 0.05
    private const val PARALLAX_RATE = 3.0

    /** Ease rates for the wall pull-in and the lens. */
    private const val ROOM_RATE = 6.0
    private const val LENS_RATE = 5.0

    private const val NANOS = 1E9f
    private const val DEFAULT_HEIGHT = 1.8
    private const val MIN_LENGTH = 0.05
    private const val RIGHT_ANGLE = 90f

    /** Side angles tried in order, each on both sides. */
    private val SIDES = floatArrayOf(38f, 62f, 95f)

    private var phase = Phase.IDLE
    private var seconds = 0f
    private var amount = 0f

    class Pose(
        @JvmField val x: Double,
        @JvmField val y: Double,
        @JvmField val z: Double,
        @JvmField val yaw: Float,
        @JvmField val pitch: Float,
    )

    private enum class Phase { IDLE, STAGED, RETURNING }

    val curtain: Float
        get() = if (cut && phase == Phase.STAGED) {
            // The curtain is 0 at seconds = 0, peaks at seconds = CURTAIN_SECONDS (the same moment
            // advance() flips amount to 1), and falls away after that, so the cut happens under
            // full cover.
            1f - Easing.smootherstep(abs(seconds / CURTAIN_SECONDS - 1f))
        } else 0f

    @JvmStatic
    fun consumeRegraph(): Boolean = regraph.also { regraph = false }

    @JvmStatic
    fun hidesHud(): Boolean = phase != Phase.IDLE && amount >= MIN_GLIDE

    @JvmStatic
    fun animating(): Boolean = phase == Phase.RETURNING || phase == Phase.STAGED && amount < 1f

    // Read from the animated amount: the hand sinks over the first 12%, the view bob fades over
    // the whole arc.

    @JvmStatic
    fun handSink(): Float = if (phase == Phase.IDLE) 0f else Easing.smootherstep(amount / HAND_SHARE)

    @JvmStatic
    fun bobKeep(): Float = if (phase == Phase.IDLE) 1f else 1f - amount

    // Screen position of the name tag, written by project().
    @Volatile
    var tagX = 0.30f
        private set

    @Volatile
    var tagY = 0.30f
        private set

    @JvmStatic
    fun consumeCullMove(): Boolean = cullMoved.also { cullMoved = false }

    /** Only the world pass gets the staged FOV. */
    private var worldPass = true

    @JvmStatic
    fun fovPass(world: Boolean) { worldPass = world }

    internal val arc: Float get() = side

    internal val avatarWeight: Float
        get() = if (phase == Phase.IDLE) 0f else Easing.smootherstep((amount - AVATAR_START) / AVATAR_SHARE)

    internal val pointerX: Double get() = pointerNowX
    internal val pointerY: Double get() = pointerNowY
    internal val frameDelta: Float get() = frameSeconds

    internal fun pointer(x: Float, y: Float) {
        // Non-finite pointer input is dropped; finite input is clamped to −1..1.
        if (!x.isFinite() || !y.isFinite()) return
        pointerNowX = x.toDouble().coerceIn(-1.0, 1.0)
        pointerNowY = y.toDouble().coerceIn(-1.0, 1.0)
    }

    /** Cubic ease-out. */
    private fun easeOut(t: Float): Float {
        val u = 1f - t.coerceIn(0f, 1f)
        return 1f - u * u * u
    }

    private fun forward(yaw: Double): PauseVec {
        val rad = Math.toRadians(yaw)
        return PauseVec(-sin(rad), 0.0, cos(rad))
    }

    private fun wrap(degrees: Float): Float {
        var angle = degrees % 360f
        // The result lies in −180 up to but not including 180.
        if (angle >= 180f) angle -= 360f
        if (angle < -180f) angle += 360f
        return angle
    }

    private fun wrap(degrees: Double): Double {
        var angle = degrees % 360.0
        if (angle >= 180.0) angle -= 360.0
        if (angle < -180.0) angle += 360.0
        return angle
    }

    /** Lens angle that fits the player's height at the given distance. */
    private fun lensFor(distance: Double, height: Double): Float {
        // Example: height 1.8 at distance 2.8 gives tan = 1.8/3.136 ≈ 0.574, so the lens is
        // 2·29.9° ≈ 59.7°, inside the 50–80 clamp.
        val tan = height / (2.0 * SHOT_SHARE * distance)
        return (2.0 * Math.toDegrees(atan(tan))).toFloat().coerceIn(MIN_LENS, MAX_LENS)
    }

    /** Clear distance from the chest toward a point less the wall margin, or MAX_VALUE when nothing is in the way. */
    private fun openTo(entity: LivingEntity, chest: PauseVec, point: PauseVec): Double {
        val distance = point.sub(chest).length()
        val found = PausePlatform.clearance(entity, chest, point)
        // The result may be negative when a wall is closer than WALL_MARGIN.
        return if (found >= distance - CLEAR_EPSILON) Double.MAX_VALUE else found - WALL_MARGIN
    }

    /**
     * Width across the view direction and headroom, both probed at a point partway from the
     * chest toward the camera.
     */
    private fun roomy(entity: LivingEntity, chest: PauseVec, point: PauseVec, arc: Float, scale: Double): Boolean {
        val head = chest.lerp(point, MIDDLE_SHARE)
        val across = forward((arc + RIGHT_ANGLE).toDouble()).scale(WIDTH_PROBE * scale)
        val width = PausePlatform.clearance(entity, head, head.add(across)) +
            PausePlatform.clearance(entity, head, head.sub(across))
        val up = PausePlatform.clearance(entity, head, head.add(PauseVec(0.0, HEADROOM * scale, 0.0)))
        // The two sides across must total at least 2.2·scale, and the headroom must be clear to
        // its full height.
        return width >= MIN_WIDTH * scale && up >= HEADROOM * scale - CLEAR_EPSILON
    }

    private var side = SIDES[0]
    private var reach = REACH
    private var fullReach = REACH

    /**
     * Tries each side angle on both sides and keeps the most open roomy one, stopping once a
     * side reaches full reach; fails when the best offers less than [MIN_ROOM].
     */
    private fun chooseSide(entity: LivingEntity, chest: PauseVec, yaw: Float, scale: Double): Boolean {
        var best = 0f
        var bestReach = -1.0
        for (magnitude in SIDES) {
            for (sign in intArrayOf(1, -1)) {
                val arc = magnitude * sign
                val point = chest.add(forward((yaw + arc).toDouble()).scale(REACH * scale))
                if (!roomy(entity, chest, point, yaw + arc, scale)) continue
                val open = openTo(entity, chest, point)
                // A later candidate must beat the best by more than 0.2 to replace it, so ties go
                // to the earlier, narrower angle. Nothing can beat a fully open side (MAX_VALUE).
                if (open > bestReach + 0.2) {
                    best = arc
                    bestReach = open
                }
            }
            // Both signs of a magnitude are always tried before stopping on a fully open result.
            if (bestReach >= REACH * scale) break
        }
        // If no side was roomy, bestReach is still −1 and the shot is refused.
        if (bestReach < MIN_ROOM * scale) return false
        side = best
        // A MAX_VALUE reach from openTo is clamped to the full scaled reach here.
        reach = min(REACH * scale, bestReach)
        fullReach = REACH * scale
        return true
    }

    // --- Animation ---
    private var moveFrom = 0f
    private var moveTo = 0f
    private var moveElapsed = 0f
    private var moveTime = GLIDE_TIME
    private fun glideTo(target: Float) {
        // Duration scales with the travel; a reversal mid-flight starts from the current amount.
        moveFrom = amount
        moveTo = target
        moveElapsed = 0f
        // Example: reversing at amount 0.4 takes 0.45·0.4 = 0.18 s. From 0.1 it would be 0.045 s,
        // which is floored to 0.12 s.
        moveTime = max(GLIDE_TIME * abs(target - amount), MIN_GLIDE)
    }

    private var fresh = false

    private var lastNanos = 0L
    private var frameSeconds = 0f
    private var eased = false

    private fun advance(dt: Float) {
        if (cut) {
            // Reduced motion has no glide. Amount jumps straight from 0 to 1 once the curtain has
            // closed, and stays 0 otherwise.
            amount = if (phase == Phase.STAGED && seconds >= CURTAIN_SECONDS) 1f else 0f
            return
        }
        moveElapsed += dt
        amount = moveFrom + (moveTo - moveFrom) * easeOut(moveElapsed / moveTime)
    }

    private var savedMode = 0
    private var switched = false

    private var savedHud = false

    private var hudForced = false
    private var actor: LivingEntity? = null
    private val slack = LobbyEase()

    private val parallaxX = LobbyEase()
    private val parallaxY = LobbyEase()
    private var pointerNowX = 0.0
    private var pointerNowY = 0.0
    private var cullMoved = false
    private var regraph = false

    private val lens = LobbyEase(60.0)

    fun enter(): Boolean {
        if (phase == Phase.STAGED) return true
        val entity = PausePlatform.player() ?: return false
        // A different player ends any shot still held for the previous one before staging anew.
        if (entity !== actor) finish()
        if (phase == Phase.IDLE) {
            if (!PausePlatform.canStage(entity)) return false
            // Example: a 0.9-tall player gives scale 0.5, so a 1.4 reach and 0.9 minimum room.
            val scale = PausePlatform.height(entity) / DEFAULT_HEIGHT
            val yaw = PausePlatform.yaw(entity, 1f)
            val chest = PausePlatform.feet(entity, 1f).add(PauseVec(0.0, PausePlatform.height(entity) * CHEST_SHARE, 0.0))
            if (!chooseSide(entity, chest, yaw, scale)) return false
            savedMode = PausePlatform.cameraMode
            switched = false
            savedHud = PausePlatform.hudHidden
            actor = entity
            posed = false
            amount = 0f
            seconds = 0f
            fresh = true
            lastNanos = System.nanoTime()
            motion = PausePlatform.motionScale().coerceIn(0f, 1f)
            cut = !PolyPlusPauseConfig.spotlightCameraPan && (motion < REDUCED_MOTION || Motion.reduced)
            slack.snap(0.0)
            parallaxX.snap(0.0)
            parallaxY.snap(0.0)
            lens.snap(lensFor(reach, PausePlatform.height(entity)).toDouble())
            // Starting from the game's FOV means the first staged frame matches the live view.
            fovNow = rawFov
        } else if (!hudForced) savedHud = PausePlatform.hudHidden
        phase = Phase.STAGED
        glideTo(1f)
        regraph = true
        PauseAvatar.begin(entity)
        return true
    }

    // --- Return phase + lifecycle ---
    private fun release() {
        if (phase != Phase.STAGED) return
        // With a cut, with no pose ever published, or with nothing to unwind, the shot ends at
        // once without a return arc.
        if (cut || !posed || amount <= 0f) {
            finish()
            return
        }
        phase = Phase.RETURNING
        glideTo(0f)
    }

    private fun restoreHud() {
        if (!hudForced) return
        hudForced = false
        // Revert only while the HUD is still hidden.
        if (PausePlatform.hudHidden) PausePlatform.hudHidden = savedHud
    }

    private fun restoreCamera() {
        // Only a third-person mode this stage switched to is reverted; a mode the user picked
        // since is left alone.
        if (switched && PausePlatform.thirdPerson(PausePlatform.cameraMode)) PausePlatform.cameraMode = savedMode
        switched = false
    }

    private fun finish() {
        if (phase == Phase.IDLE) return
        restoreCamera()
        restoreHud()
        phase = Phase.IDLE
        amount = 0f
        cullMoved = true
        regraph = true
        actor = null
        posed = false
        PauseAvatar.end()
    }

    private var posed = false

    /**
     * Ends the shot when there is no player; otherwise releases it when the screen closes or is
     * replaced by a death or container screen.
     */
    @JvmStatic
    fun onScreen(screen: Screen?) {
        if (PausePlatform.player() == null) finish()
        else if (screen == null || screen is DeathScreen || isContainer(screen)) release()
    }

    private fun isContainer(screen: Screen): Boolean = screen is AbstractContainerScreen<*>

    /** The per-frame step of the shot. */
    @JvmStatic
    fun frame() {
        if (phase == Phase.IDLE) return
        // Frame delta, clamped against hitches.
        val now = System.nanoTime()
        // A fresh shot caps its first delta at 0.008 s and later frames at 0.1 s, so a hitch
        // cannot jump the glide; a negative delta is floored to 0.
        val dt = min((now - lastNanos) / NANOS, if (fresh) FIRST_FRAME else MAX_FRAME).coerceAtLeast(0f)
        fresh = false
        lastNanos = now
        frameSeconds = dt
        eased = false
        val entity = PausePlatform.player()
        if (entity == null || entity !== actor) {
            finish()
            return
        }
        // This may release or finish the shot, which moves the phase on before the switch below.
        onScreen(ClientPlatform.currentScreen())
        when (phase) {
            Phase.STAGED -> {
                val was = amount
                seconds += dt
                advance(dt)
                if (was < 1f && amount >= 1f) regraph = true
                // Marking hudForced lets restoreHud revert only a hide this stage caused. The same
                // 0.12 threshold appears in hidesHud and in the return branch.
                if (amount >= MIN_GLIDE) {
                    PausePlatform.hudHidden = true
                    hudForced = true
                }
                parallaxX.step(pointerNowX * motion, PARALLAX_RATE, dt.toDouble())
                parallaxY.step(pointerNowY * motion, PARALLAX_RATE, dt.toDouble())
            }
            Phase.RETURNING -> {
                seconds += dt
                advance(dt)
                if (amount < MIN_GLIDE) restoreHud()
                if (amount <= 0f) {
                    finish()
                    return
                }
            }
            Phase.IDLE -> return
        }
        PauseAvatar.step(entity, dt)
    }

    /**
     * A camera mode the user picks mid-shot becomes the one restored; leaving third person while
     * the body is shown gives up the switch.
     */
    private fun syncMode() {
        val mode = PausePlatform.cameraMode
        if (switched) {
            if (!PausePlatform.thirdPerson(mode)) {
                switched = false
                savedMode = mode
            }
        } else if (mode != savedMode) {
            savedMode = mode
        }
    }

    /**
     * First person only: shows the body once the camera has left the eyes while staged, and
     * restores the saved mode once it is back near the eyes while returning.
     */
    private fun showBody(camera: PauseVec, eyes: PauseVec) {
        if (!PausePlatform.firstPerson(savedMode)) return
        val clearance = camera.sub(eyes).length()
        // These tests are gated by phase, so showing happens only on the way out and reverting
        // only on the way back.
        if (!switched && clearance > BODY_CLEAR && phase == Phase.STAGED) {
            switched = true
            PausePlatform.showBody()
        } else if (switched && clearance < BODY_HIDE && phase == Phase.RETURNING) {
            switched = false
            PausePlatform.cameraMode = savedMode
        }
    }

    /**
     * Place the camera: eased by the amount from the live view around the eyes to the chosen
     * side, pulled in where a block is in the way, turned toward the eyes then the chest, and
     * with the name tag projected onto the screen.
     */
    private fun place(entity: LivingEntity, partial: Float, live: Pose): Pose {
        val m = amount.toDouble()
        val feet = PausePlatform.feet(entity, partial)
        val height = PausePlatform.height(entity)
        val eyeHeight = PausePlatform.eyeHeight(entity).toDouble()
        val bodyYaw = PausePlatform.yaw(entity, partial).toDouble()
        val eyes = feet.add(PauseVec(0.0, eyeHeight, 0.0))
        val chest = feet.add(PauseVec(0.0, height * CHEST_SHARE, 0.0))
        val anchor = PauseVec(live.x, live.y, live.z)
        val commit = anchor.sub(eyes)
        val commitReach = hypot(commit.x, commit.z)
        val sign = if (side >= 0f) 1.0 else -1.0
        // If the live camera sits at least 0.3 from the eyes horizontally, the arc starts from its
        // bearing. Otherwise it starts 120° off the body yaw, on the chosen side.
        val commitYaw = if (commitReach >= ORBIT_MIN) Math.toDegrees(atan2(-commit.x, commit.z)) else bodyYaw + sign * ARC_START
        // What the arc's start misses of the live camera; fades out with the amount.
        val residual = startAngleError(eyes, anchor, commitYaw, commitReach, commit.y)
        // The idle drift ramps as 1 − exp(−(s/14)²), scaled by motion: 0 at entry and ≈0.63 after
        // 14 s, turning up to 5° and pushing in up to 7%.
        val idleAmount = (1.0 - exp(-(seconds / GLIDE_SECONDS).pow(2))) * motion
        val endYaw = bodyYaw + sign * (abs(side) - GLIDE_DEGREES * idleAmount) + parallaxX.value * PARALLAX_YAW
        val endReach = fullReach * (1.0 - GLIDE_PUSH * idleAmount)
        // For the default 1.8 height with 1.62 eyes, the camera ends 1.296 − 1.62 = −0.324
        // relative to the eyes.
        val endRise = height * CAMERA_SHARE - eyeHeight - parallaxY.value * PARALLAX_RISE
        // Wrapping the yaw difference makes the arc take the shorter way around.
        val angle = commitYaw + wrap(endYaw - commitYaw) * m
        val camReach = commitReach + (endReach - commitReach) * m
        val rise = commit.y + (endRise - commit.y) * m
        val arc = eyes.add(forward(angle).scale(camReach)).add(PauseVec(0.0, rise, 0.0)).add(residual.scale(1.0 - m))
        val toArc = arc.sub(eyes)
        val arcLength = toArc.length()
        val visible = if (arcLength > MIN_LENGTH) PausePlatform.clearance(entity, eyes, arc) else arcLength
        val hit = visible < arcLength - CLEAR_EPSILON
        // The wall margin grows with the amount, so the live view near the eyes is never pushed by
        // it.
        val pull = if (hit) max(0.0, arcLength - (visible - WALL_MARGIN * m)) else 0.0
        // The pull-in snaps outward at once and eases back once per frame.
        if (!eased) {
            if (pull > slack.value) slack.snap(pull) else slack.step(pull, ROOM_RATE, frameSeconds.toDouble())
        } else if (pull > slack.value) {
            slack.snap(pull)
        }
        // The camera keeps at least MIN_LENGTH from the eyes, or the whole arc length when that is
        // shorter.
        val capped = (arcLength - slack.value).coerceIn(min(arcLength, MIN_LENGTH), arcLength)
        val camera = if (arcLength > MIN_LENGTH) eyes.add(toArc.scale(capped / arcLength)) else arc
        // The lens is sized from the pulled-in distance, but never below MIN_ROOM scaled
        // (1.8·scale) nor past the full reach.
        val sized = if (slack.value > 0.0) capped.coerceIn(MIN_ROOM * fullReach / REACH, fullReach) else fullReach
        if (!eased) lens.step(lensFor(sized, height).toDouble(), LENS_RATE, frameSeconds.toDouble())
        eased = true
        fovNow = rawFov + (lens.value.toFloat() - rawFov) * amount
        // The aim moves from the eyes to the chest over the first half of the amount.
        val focus = eyes.lerp(chest, Easing.smootherstep((m / AIM_SHARE).toFloat()).toDouble())
        val toFocus = focus.sub(camera)
        val aimed = toFocus.length() > MIN_LENGTH
        val liveYaw = if (aimed) Math.toDegrees(atan2(-toFocus.x, toFocus.z)).toFloat() else live.yaw
        val livePitch = if (aimed) (-Math.toDegrees(atan2(toFocus.y, hypot(toFocus.x, toFocus.z)))).toFloat() else live.pitch
        // Screen bias: the aim is offset sideways by a share of the half view width, growing with the amount.
        val shift = Math.toDegrees(atan(-SCREEN_X * PausePlatform.aspect() * tan(Math.toRadians(fovNow / 2.0)))).toFloat()
        // Turn weight a·2.37/(1 + 1.37a) is 0 at a = 0 and exactly 1 at a = 1, but it leads the
        // amount: at a = 0.5 it is 1.185/1.685 ≈ 0.70, so the aim settles before the position
        // does.
        val turn = amount * 2.37f / (1f + TURN_LEAD * amount)
        val stabilized = live.yaw + wrap(liveYaw + shift * amount - live.yaw) * turn
        val pitch = live.pitch + (livePitch - live.pitch) * turn
        showBody(camera, eyes)
        project(camera, stabilized, pitch, feet.add(PauseVec(0.0, height + TAG_LIFT, 0.0)))
        return Pose(camera.x, camera.y, camera.z, stabilized, pitch)
    }

    private fun startAngleError(eyes: PauseVec, start: PauseVec, angle: Double, radius: Double, rise: Double): PauseVec =
        start.sub(eyes.add(forward(angle).scale(radius)).add(PauseVec(0.0, rise, 0.0)))

    private var fovNow = 0f
    private var motion = 1f
    private var cut = false

    /** The FOV the game asked for on the last world pass. */
    private var rawFov = 70f

    private fun view(yaw: Float, pitch: Float): PauseVec {
        val vy = Math.toRadians(yaw.toDouble())
        val vp = Math.toRadians(pitch.toDouble())
        return PauseVec(-sin(vy) * cos(vp), -sin(vp), cos(vy) * cos(vp))
    }

    private fun project(camera: PauseVec, yaw: Float, pitch: Float, point: PauseVec) {
        val cameraForward = view(yaw, pitch)
        val right = view(yaw + 90f, 0f)
        val up = view(yaw, pitch - 90f)
        val delta = point.sub(camera)
        val depth = delta.dot(cameraForward)
        // With the point behind or nearly at the camera, the tag keeps its last position.
        if (depth < 0.05) return
        val scale = Math.tan(Math.toRadians(fovNow / 2.0))
        // This maps view-space offsets to 0–1 screen fractions, with x growing right and y growing
        // down.
        tagX = (0.5 + 0.5 * (delta.dot(right) / depth) / (scale * PausePlatform.aspect())).toFloat()
        tagY = (0.5 - 0.5 * (delta.dot(up) / depth) / scale).toFloat()
    }

    private fun publish(result: Pose): Pose {
        // Marking the shot posed lets release() play the return arc.
        posed = true
        cullMoved = true
        return result
    }

    /** The render hook: the staged camera pose, or null (passthrough) when the entity is not this stage's. */
    @JvmStatic
    fun pose(entity: LivingEntity?, partial: Float, x: Double, y: Double, z: Double, yaw: Float, pitch: Float, eye: Float): Pose? {
        if (phase == Phase.IDLE || entity == null || entity !== actor) return null
        syncMode()
        // Once the body is shown, the incoming pose is the third-person camera, so the
        // first-person eye pose is rebuilt from the feet instead.
        val live = if (!switched) Pose(x, y, z, yaw, pitch)
        else {
            val feet = PausePlatform.feet(entity, partial)
            Pose(feet.x, feet.y + eye.toDouble(), feet.z, PausePlatform.yaw(entity, partial), PausePlatform.pitch(entity, partial))
        }
        return publish(place(entity, partial, live))
    }

    /** The projection hook's value: the staged FOV while a shot is live, the game's own otherwise. */
    @JvmStatic
    fun fov(original: Float): Float {
        // Non-world passes get the game's value and do not overwrite rawFov.
        if (!worldPass) return original
        rawFov = original
        // fovNow starts at 0, so the game's FOV passes through until place() has set it.
        return if (phase != Phase.IDLE && fovNow > 0f) fovNow else original
    }
}
