/*
 * Drives a pause-time camera that swings from the player's live view out to a side shot of the
 * player and back, as a small state machine of idle, staged and returning phases. enter() probes
 * clearance around the chest to pick a side and starts a glide. frame() advances time once per
 * frame, hides the HUD, follows pointer parallax and ends the stage when the screen changes or the
 * player is gone. pose() or applyLegacyCamera() then turn the live camera into the staged one
 * through place(), which also eases the lens that fov() reports and projects the name-tag point.
 * Flags such as cullMoved and regraph are cleared when read by their consume calls.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.unmapped.C_37925375 as PoseStack
import net.minecraft.unmapped.C_72377497 as PauseScreen
import net.minecraft.unmapped.C_74425583 as Entity
import net.minecraft.unmapped.C_85740840 as Screen
import net.minecraft.unmapped.C_87711245 as ContainerScreen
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

object PauseStage {
    /**
     * Seconds for a full 0 to 1 glide; glideTo scales it by the distance left, never below
     * MIN_GLIDE.
     */
    private const val GLIDE_TIME = 0.45f
    private const val MIN_GLIDE = 0.12f
    private const val HAND_SHARE = 0.12f
    /**
     * In cut mode the curtain peaks at this many seconds, the same moment amount jumps to 1.
     */
    private const val CURTAIN_SECONDS = 0.14f
    private const val REDUCED_MOTION = 0.5f
    /**
     * Caps on the per-frame step; the first frame after enter uses the smaller cap so a stale
     * timestamp can't jump the glide.
     */
    private const val MAX_FRAME = 0.1f
    private const val FIRST_FRAME = 0.008f

    /**
     * Distances here are for a 1.8-tall player and are multiplied by height / 1.8.
     */
    private const val REACH = 2.8
    private const val MIN_ROOM = 1.8
    private const val WALL_MARGIN = 0.3
    private const val SHOT_SHARE = 0.56
    private const val MIN_LENS = 50f
    private const val MAX_LENS = 80f
    /**
     * Horizontal screen offset for the subject, applied through the yaw shift in place().
     */
    private const val SCREEN_X = -0.3
    private const val CHEST_SHARE = 0.56
    private const val CAMERA_SHARE = 0.72
    /**
     * Fallback start angle off the player's yaw, used when the live camera is too close to the
     * eyes to define one.
     */
    private const val ARC_START = 120.0
    private const val ORBIT_MIN = 0.3
    private const val AIM_SHARE = 0.5
    private const val TURN_LEAD = 1.37f
    /**
     * Staging shows the body beyond this distance from the eyes; returning restores the mode below
     * BODY_HIDE, so the two switches use different distances.
     */
    private const val BODY_CLEAR = 0.35
    private const val BODY_HIDE = 0.45
    private const val CLEAR_EPSILON = 0.001
    private const val MIDDLE_SHARE = 0.6
    private const val WIDTH_PROBE = 1.5
    private const val MIN_WIDTH = 2.2
    private const val HEADROOM = 0.9

    private const val AVATAR_START = 0.1f
    private const val AVATAR_SHARE = 0.5f
    private const val TAG_LIFT = 0.42

    /**
     * Slow drift: degrees turned in and share of radius pushed in as the glide builds over
     * GLIDE_SECONDS.
     */
    private const val GLIDE_DEGREES = 5.0
    private const val GLIDE_PUSH = 0.07
    private const val GLIDE_SECONDS = 14.0
    private const val PARALLAX_YAW = 1.3
    private const val PARALLAX_RISE = 0.05
    private const val PARALLAX_RATE = 3.0
    private const val ROOM_RATE = 6.0
    private const val LENS_RATE = 5.0
    /**
     * Candidate angles from the player's facing, tried in order on both sides by chooseSide.
     */
    private val SIDES = floatArrayOf(38f, 62f, 95f)

    private enum class Phase { IDLE, STAGED, RETURNING }

    /**
     * Rises from 0 at seconds 0 to 1 at CURTAIN_SECONDS and back to 0 at twice that, so amount
     * jumps while the curtain is fullest.
     */
    val curtain: Float
        get() = if (cut && phase == Phase.STAGED) {
            1f - Easing.smootherstep(abs(seconds / CURTAIN_SECONDS - 1f))
        } else 0f

    private var phase = Phase.IDLE
    private var cut = false
    private var seconds = 0f
    /**
     * Blend from the live camera (0) to the staged shot (1).
     */
    private var amount = 0f
    private var moveFrom = 0f
    private var moveTo = 0f
    private var moveElapsed = 0f
    private var moveTime = GLIDE_TIME
    private var fresh = false
    private var lastNanos = 0L
    internal var frameDelta = 0f
        private set
    /**
     * Set by the first place() of a frame so slack and lens ease only once per frame even if place
     * runs again.
     */
    private var eased = false

    /**
     * Signed angle from chooseSide; its sign picks the side of the player.
     */
    private var side = SIDES[0]
    /**
     * reach is the open distance used for the first lens; fullReach is the scaled REACH the orbit
     * aims for.
     */
    private var reach = REACH
    private var fullReach = REACH
    private var rawFov = 70f
    /**
     * Only world-pass fov() calls record rawFov and get the staged lens.
     */
    private var worldPass = true
    /**
     * Eased lens angle in degrees, snapped on enter and stepped toward lensFor(shot) in place().
     */
    private val lens = LobbyEase(60.0)
    private var fovNow = 0f
    private var motion = 1f
    private var posed = false
    /**
     * Camera mode to restore; syncMode keeps it in line with user changes.
     */
    private var savedMode = FIRST_PERSON_MODE
    private var switched = false
    private var savedHud = false
    /**
     * True only while this object hid the HUD, so restoreHud undoes just its own hide.
     */
    private var hudForced = false
    private var actor: Entity? = null
    /**
     * How far the camera is pulled toward the eyes by a wall; grows at once, shrinks eased.
     */
    private val slack = LobbyEase()
    private val parallaxX = LobbyEase()
    private val parallaxY = LobbyEase()
    internal var pointerX = 0.0
        private set
    internal var pointerY = 0.0
        private set
    /**
     * Normalized screen position of the name-tag point, written by project(); volatile so another
     * thread can read it without a lock.
     */
    @Volatile var tagX = 0.3f
        private set
    @Volatile var tagY = 0.3f
        private set

    /**
     * Read-and-clear flags raised on pose publish, stage end and glide milestones.
     */
    private var cullMoved = false
    private var regraph = false

    internal val arc: Float get() = side
    /**
     * Grows from amount 0.1 to 0.6; e.g. amount 0.35 gives smootherstep(0.5).
     */
    internal val avatarWeight: Float
        get() = if (phase == Phase.IDLE) 0f
        else Easing.smootherstep((amount - AVATAR_START) / AVATAR_SHARE)

    @JvmStatic
    fun consumeCullMove(): Boolean {
        val moved = cullMoved
        cullMoved = false
        return moved
    }

    @JvmStatic
    fun consumeRegraph(): Boolean {
        val due = regraph
        regraph = false
        return due
    }

    @JvmStatic
    fun hidesHud(): Boolean = phase != Phase.IDLE && amount >= HAND_SHARE

    @JvmStatic
    fun animating(): Boolean = phase == Phase.RETURNING || (phase == Phase.STAGED && amount < 1f)

    @JvmStatic
    fun handSink(): Float = if (phase == Phase.IDLE) 0f else Easing.smootherstep(amount / HAND_SHARE)

    @JvmStatic
    fun bobKeep(): Float = if (phase == Phase.IDLE) 1f else 1f - amount

    @JvmStatic
    fun fovPass(world: Boolean) {
        worldPass = world
    }

    /**
     * Cubic ease-out clamped to 0..1; e.g. t = 0.5 gives 1 - 0.125 = 0.875.
     */
    private fun easeOut(t: Float): Float {
        val x = 1f - t.coerceIn(0f, 1f)
        return 1f - x * x * x
    }

    internal fun pointer(x: Float, y: Float) {
        // Non-finite input is ignored so parallax keeps its last target.
        if (!x.isFinite() || !y.isFinite()) return
        pointerX = x.toDouble().coerceIn(-1.0, 1.0)
        pointerY = y.toDouble().coerceIn(-1.0, 1.0)
    }

    /**
     * Horizontal unit vector for a yaw in degrees: yaw 0 is +z, yaw 90 is -x.
     */
    private fun forward(yaw: Double): PauseVec {
        val yawRad = Math.toRadians(yaw)
        return PauseVec(-sin(yawRad), 0.0, cos(yawRad))
    }

    /**
     * Brings an angle into -180..180 so blends take the short way; e.g. 350 becomes -10 and -190
     * becomes 170.
     */
    private fun wrap(degrees: Float): Float {
        var d = degrees % 360f
        if (d >= 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    private fun wrap(degrees: Double): Double {
        var d = degrees % 360.0
        if (d >= 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }

    /**
     * Vertical FOV fitting the height at that distance; e.g. height 1.8 at 2.8 gives 2 *
     * atan(0.574), about 59.7 degrees, kept within 50..80.
     */
    private fun lensFor(distance: Double, height: Double): Float {
        val halfVertical = height / (1.12 * distance)
        return (2.0 * Math.toDegrees(atan(halfVertical))).toFloat().coerceIn(MIN_LENS, MAX_LENS)
    }

    // Unobstructed paths report Double.MAX_VALUE; blocked ones keep a margin off the wall.
    private fun openTo(entity: Entity, from: PauseVec, to: PauseVec): Double {
        val length = to.sub(from).length()
        val clearance = PausePlatform.clearance(entity, from, to)
        // e.g. a 2.8 path with 2.0 clearance returns 1.7.
        return if (clearance >= length - CLEAR_EPSILON) Double.MAX_VALUE else clearance - WALL_MARGIN
    }

    /**
     * Probes 60% of the way from chest to target: left plus right clearance, each probed up to
     * WIDTH_PROBE, must total MIN_WIDTH, and HEADROOM above must be clear, all scaled by player
     * size.
     */
    private fun roomy(entity: Entity, chest: PauseVec, wanted: PauseVec, angle: Float, scale: Double): Boolean {
        val middle = chest.lerp(wanted, MIDDLE_SHARE)
        val across = forward((angle + 90f).toDouble()).scale(WIDTH_PROBE * scale)
        val width = PausePlatform.clearance(entity, middle, middle.add(across)) +
            PausePlatform.clearance(entity, middle, middle.sub(across))
        val above = PausePlatform.clearance(entity, middle, middle.add(PauseVec(0.0, HEADROOM * scale, 0.0)))
        return width >= MIN_WIDTH * scale && above >= HEADROOM * scale - CLEAR_EPSILON
    }

    /**
     * Keeps the roomy candidate with the most open distance; a later one must beat it by 0.2, so
     * earlier, smaller angles and the positive side win near-ties. Fails if the best is under the
     * scaled MIN_ROOM.
     */
    private fun chooseSide(entity: Entity, chest: PauseVec, yaw: Float, scale: Double): Boolean {
        var best = 0f
        var bestReach = -1.0
        outer@ for (candidate in SIDES) {
            for (sign in intArrayOf(1, -1)) {
                val angle = candidate * sign
                val wanted = chest.add(forward((yaw + angle).toDouble()).scale(REACH * scale))
                if (!roomy(entity, chest, wanted, yaw + angle, scale)) continue
                val open = openTo(entity, chest, wanted)
                if (open > bestReach + 0.2) {
                    bestReach = open
                    best = angle
                }
            }
            // A clear path reports Double.MAX_VALUE, so the first angle with a clear side ends the
            // search.
            if (bestReach >= REACH * scale) break@outer
        }
        // e.g. for a 1.8-tall player, a best opening under 1.8 blocks refuses to stage.
        if (bestReach < MIN_ROOM * scale) return false
        side = best
        reach = min(REACH * scale, bestReach)
        fullReach = REACH * scale
        return true
    }

    /**
     * Restarts the eased move from the current amount with time proportional to distance;
     * reversing at 0.4 back to 0 takes 0.45 * 0.4 = 0.18 s.
     */
    private fun glideTo(target: Float) {
        moveFrom = amount
        moveTo = target
        moveElapsed = 0f
        moveTime = max(GLIDE_TIME * abs(target - amount), MIN_GLIDE)
    }

    private fun advance(dt: Float) {
        // Cut mode steps amount to 1 at CURTAIN_SECONDS instead of gliding.
        if (cut) {
            amount = if (phase == Phase.STAGED && seconds >= CURTAIN_SECONDS) 1f else 0f
        } else {
            moveElapsed += dt
            amount = moveFrom + (moveTo - moveFrom) * easeOut(moveElapsed / moveTime)
        }
    }

    /**
     * Returns whether staging is active. During a return it keeps the current camera state and
     * reverses the glide; a different player entity first ends the old stage.
     */
    fun enter(): Boolean {
        if (phase == Phase.STAGED) return true
        val entity = PausePlatform.player() ?: return false
        // finish() does nothing when already idle.
        if (entity !== actor) finish()

        if (phase == Phase.IDLE) {
            if (!PausePlatform.canStage(entity)) return false
            // Scale relative to a 1.8-tall player.
            val scale = PausePlatform.height(entity) / 1.8
            val yaw = PausePlatform.yaw(entity, 1f)
            val chest = PausePlatform.feet(entity, 1f).add(
                PauseVec(0.0, PausePlatform.height(entity) * CHEST_SHARE, 0.0)
            )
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
            // Cut only when the pan is disabled in config and motion is reduced, by scale or by
            // the accessibility setting.
            cut = !PolyPlusPauseConfig.getSpotlightCameraPan() &&
                (motion < REDUCED_MOTION || Motion.getReduced())
            slack.snap(0.0)
            parallaxX.snap(0.0)
            parallaxY.snap(0.0)
            lens.snap(lensFor(reach, PausePlatform.height(entity)).toDouble())
            // Starts the blend from the last recorded world FOV.
            fovNow = rawFov
        } else if (!hudForced) {
            savedHud = PausePlatform.hudHidden
        }

        phase = Phase.STAGED
        glideTo(1f)
        regraph = true
        PauseAvatar.begin(entity)
        return true
    }

    private fun release() {
        if (phase != Phase.STAGED) return
        // Ends at once in cut mode, before any pose was published, or at amount 0; otherwise
        // glides back.
        if (cut || !posed || amount <= 0f) {
            finish()
        } else {
            phase = Phase.RETURNING
            glideTo(0f)
        }
    }

    private fun restoreHud() {
        if (!hudForced) return
        hudForced = false
        // Only undoes the hide if the HUD is still hidden, so a user toggle during the stage is
        // kept.
        if (PausePlatform.hudHidden) PausePlatform.hudHidden = savedHud
    }

    private fun restoreCamera() {
        // Restores the saved mode only if showBody switched it and it is still third person.
        if (switched && PausePlatform.thirdPerson(PausePlatform.cameraMode)) {
            PausePlatform.cameraMode = savedMode
        }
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

    @JvmStatic
    fun onScreen(screen: Screen?) {
        if (PausePlatform.player() == null) finish()
        else if (screen == null || screen is PauseScreen || isContainer(screen)) release()
    }

    private fun isContainer(screen: Screen): Boolean {
        return screen is ContainerScreen
    }

    @JvmStatic
    fun frame() {
        if (phase == Phase.IDLE) return
        val now = System.nanoTime()
        // Never negative and capped; e.g. a 0.5 s hitch advances by 0.1 s, the first frame by
        // 0.008 s.
        val dt = min((now - lastNanos) / 1e9f, if (fresh) FIRST_FRAME else MAX_FRAME).coerceAtLeast(0f)
        fresh = false
        lastNanos = now
        frameDelta = dt
        // Lets the first place() of this frame ease slack and lens.
        eased = false

        val entity = PausePlatform.player()
        if (entity == null || entity !== actor) {
            finish()
            return
        }

        // May release or finish, so phase is read after it.
        onScreen(ClientPlatform.currentScreen())
        when (phase) {
            Phase.STAGED -> {
                val before = amount
                seconds += dt
                advance(dt)
                // Requests a regraph once, when the glide first reaches 1.
                if (before < 1f && amount >= 1f) regraph = true
                if (amount >= HAND_SHARE) {
                    PausePlatform.hudHidden = true
                    hudForced = true
                }
                // Targets scale with motion, so at motion 0 parallax stays centered.
                parallaxX.step(pointerX * motion, PARALLAX_RATE, dt)
                parallaxY.step(pointerY * motion, PARALLAX_RATE, dt)
            }
            Phase.RETURNING -> {
                seconds += dt
                advance(dt)
                // The HUD returns once the glide falls below HAND_SHARE.
                if (amount < HAND_SHARE) restoreHud()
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
     * If the user leaves third person after a switch, that mode is adopted and the switch dropped;
     * without a switch, any mode change is adopted.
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

    private fun showBody(camera: PauseVec, eyes: PauseVec) {
        // Only a player who started in first person needs the body shown.
        if (!PausePlatform.firstPerson(savedMode)) return
        val distance = camera.sub(eyes).length()
        if (!switched && distance > BODY_CLEAR && phase == Phase.STAGED) {
            switched = true
            PausePlatform.showBody()
        } else if (switched && distance < BODY_HIDE && phase == Phase.RETURNING) {
            switched = false
            PausePlatform.cameraMode = savedMode
        }
    }

    /**
     * Blends the live camera toward an orbit point around the eyes at angle side, radius fullReach
     * and CAMERA_SHARE of body height, each by amount; then pulls in for walls, eases the lens,
     * aims at a point sliding from eyes to chest and turns faster than it moves.
     */
    private fun place(entity: Entity, partial: Float, live: Pose): Pose {
        val a = amount.toDouble()
        val feet = PausePlatform.feet(entity, partial)
        val height = PausePlatform.height(entity)
        val eye = PausePlatform.eyeHeight(entity)
        val yaw = PausePlatform.yaw(entity, partial).toDouble()
        val eyes = feet.add(PauseVec(0.0, eye, 0.0))
        val chest = feet.add(PauseVec(0.0, height * CHEST_SHARE, 0.0))

        val start = PauseVec(live.x, live.y, live.z)
        val offset = start.sub(eyes)
        val startRadius = hypot(offset.x, offset.z)
        val sign = if (side >= 0f) 1.0 else -1.0
        // Angle of the live camera around the eyes, when it is far enough to give one.
        val startAngle = if (startRadius >= ORBIT_MIN) {
            Math.toDegrees(atan2(-offset.x, offset.z))
        } else {
            yaw + sign * ARC_START
        }

        // Slow drift around the player that builds up over the first seconds of the pause.
        val glide = 1.0 - exp(-(seconds / GLIDE_SECONDS).pow(2.0))
        // e.g. after 14 s glide is about 0.63, so the angle turns in about 3.2 degrees and the
        // radius shrinks about 4.4%.
        val g = glide * motion
        val endAngle = yaw + sign * (abs(side) - GLIDE_DEGREES * g) + parallaxX.value * PARALLAX_YAW
        val endRadius = fullReach * (1.0 - GLIDE_PUSH * g)
        val endRise = height * CAMERA_SHARE - eye - parallaxY.value * PARALLAX_RISE
        // Angle, radius and height are blended separately; wrap keeps the angle on the short way
        // round.
        val angle = startAngle + wrap(endAngle - startAngle) * a
        val radius = startRadius + (endRadius - startRadius) * a
        val rise = offset.y + (endRise - offset.y) * a
        // The start-error term fades with amount, so at amount 0 the camera sits exactly at the
        // live position.
        var wanted = eyes.add(forward(angle).scale(radius))
            .add(PauseVec(0.0, rise, 0.0))
            .add(startAngleError(eyes, start, startAngle, startRadius, offset.y).scale(1.0 - a))

        val toWanted = wanted.sub(eyes)
        val length = toWanted.length()
        val clear = if (length > 0.05) PausePlatform.clearance(entity, eyes, wanted) else length
        val blocked = clear < length - CLEAR_EPSILON
        // The wall margin grows with amount; e.g. length 3, clearance 2, amount 1 gives a pull-in
        // of 3 - 1.7 = 1.3.
        val d = if (blocked) max(0.0, length - (clear - WALL_MARGIN * a)) else 0.0
        // Pull in instantly when blocked, ease back out only once per frame.
        if (eased) {
            if (d > slack.value) slack.snap(d)
        } else if (d > slack.value) slack.snap(d)
        else slack.step(d, ROOM_RATE, frameDelta)

        // Keeps at least min(length, 0.05) of the path.
        val allowed = (length - slack.value).coerceIn(min(length, 0.05), length)
        val camera = if (length > 0.05) eyes.add(toWanted.scale(allowed / length)) else wanted
        // When pulled in, the lens fits the shorter distance, held between the scaled MIN_ROOM and
        // fullReach.
        val shot = if (slack.value > 0.0) allowed.coerceIn(MIN_ROOM * fullReach / REACH, fullReach) else fullReach
        if (!eased) lens.step(lensFor(shot, height).toDouble(), LENS_RATE, frameDelta)
        eased = true
        // FOV blends from the game's value to the eased lens by amount.
        fovNow = rawFov + (lens.value.toFloat() - rawFov) * amount

        // Aim slides from eyes to chest over the first half of the glide.
        val subject = eyes.lerp(chest, Easing.smootherstep((a / AIM_SHARE).toFloat()).toDouble())
        val aim = subject.sub(camera)
        val aimed = aim.length() > 0.05
        val aimYaw = if (aimed) Math.toDegrees(atan2(-aim.x, aim.z)).toFloat() else live.yaw
        val aimPitch = if (aimed) {
            (-Math.toDegrees(atan2(aim.y, hypot(aim.x, aim.z)))).toFloat()
        } else live.pitch
        // Yaw offset that places the subject off-centre on screen.
        val shift = Math.toDegrees(
            atan(-SCREEN_X * PausePlatform.aspect() * tan(Math.toRadians(fovNow / 2.0)))
        ).toFloat()
        // Rotation leads the positional blend so the subject is framed early.
        val turn = amount * (TURN_LEAD + 1f) / (1f + TURN_LEAD * amount)
        // turn is 0 at amount 0, about 0.70 at 0.5 and 1 at 1.
        val outYaw = live.yaw + wrap(aimYaw + shift * amount - live.yaw) * turn
        val outPitch = live.pitch + (aimPitch - live.pitch) * turn

        // May switch the camera mode, based on the final camera distance.
        showBody(camera, eyes)
        // The tag point sits TAG_LIFT above the head.
        project(camera, outYaw, outPitch, feet.add(PauseVec(0.0, height + TAG_LIFT, 0.0)))
        return Pose(camera.x, camera.y, camera.z, outYaw, outPitch)
    }

    /**
     * Offset from the orbit point at this angle, radius and height to the actual start; zero when
     * the start lies on that orbit.
     */
    private fun startAngleError(
        eyes: PauseVec,
        start: PauseVec,
        angle: Double,
        radius: Double,
        rise: Double
    ): PauseVec = start.sub(eyes.add(forward(angle).scale(radius)).add(PauseVec(0.0, rise, 0.0)))

    /**
     * Look direction for yaw and pitch in degrees, with positive pitch pointing down.
     */
    private fun view(yaw: Float, pitch: Float): PauseVec {
        val y = Math.toRadians(yaw.toDouble())
        val x = Math.toRadians(pitch.toDouble())
        return PauseVec(-sin(y) * cos(x), -sin(x), cos(y) * cos(x))
    }

    // Projects a world point to normalized screen coordinates for the name tag.
    private fun project(camera: PauseVec, yaw: Float, pitch: Float, point: PauseVec) {
        val look = view(yaw, pitch)
        val right = view(yaw + 90f, 0f)
        val up = view(yaw, pitch - 90f)
        val delta = point.sub(camera)
        val depth = delta.dot(look)
        // Points behind or nearly at the camera keep the previous tag position.
        if (depth < 0.05) return
        val half = tan(Math.toRadians(fovNow / 2.0))
        // A point straight ahead maps to 0.5, 0.5.
        tagX = (0.5 + 0.5 * (delta.dot(right) / depth) / (half * PausePlatform.aspect())).toFloat()
        tagY = (0.5 - 0.5 * (delta.dot(up) / depth) / half).toFloat()
    }

    private fun publish(result: Pose): Pose {
        posed = true
        cullMoved = true
        return result
    }

    /**
     * Returns null unless staged for this entity. After a mode switch the live pose is rebuilt
     * from feet, eye offset and the entity's rotation instead of the passed-in camera.
     */
    @JvmStatic
    fun pose(
        entity: Entity?, partial: Float,
        x: Double, y: Double, z: Double, yaw: Float, pitch: Float, eye: Float,
    ): Pose? {
        if (phase == Phase.IDLE || entity == null || entity !== actor) return null
        syncMode()
        val live = if (switched) {
            val feet = PausePlatform.feet(entity, partial)
            Pose(feet.x, feet.y + eye, feet.z, PausePlatform.yaw(entity, partial), PausePlatform.pitch(entity, partial))
        } else Pose(x, y, z, yaw, pitch)
        return publish(place(entity, partial, live))
    }

    @JvmStatic
    fun fov(original: Float): Float {
        if (!worldPass) return original
        rawFov = original
        return if (phase == Phase.IDLE || fovNow <= 0f) original else fovNow
    }

    @JvmStatic
    fun applyLegacyCamera(tickDelta: Float): Boolean {
        if (phase == Phase.IDLE) return false
        val entity = PausePlatform.player() ?: return false
        if (entity !== actor) return false
        syncMode()

        val feet = PausePlatform.feet(entity, tickDelta)
        val eye = feet.add(PauseVec(0.0, PausePlatform.eyeHeight(entity), 0.0))
        val yaw = PausePlatform.yaw(entity, tickDelta)
        val pitch = PausePlatform.pitch(entity, tickDelta)
        val mode = if (switched) FIRST_PERSON_MODE else savedMode
        val live = when {
            PausePlatform.firstPerson(mode) -> {
                val head = eye.sub(view(yaw, pitch).scale(LEGACY_EYE_BACK))
                Pose(head.x, head.y, head.z, yaw, pitch)
            }
            else -> {
                val front = !PausePlatform.thirdPerson(mode)
                val rawYaw = PausePlatform.yaw(entity, 1f)
                val rawPitch = PausePlatform.pitch(entity, 1f)
                val ray = view(rawYaw, if (front) rawPitch + 180f else rawPitch).scale(LEGACY_THIRD_PERSON)
                val distance = PausePlatform.legacyZoom(eye, ray, LEGACY_THIRD_PERSON)
                val spot = eye.sub(ray.scale(distance / LEGACY_THIRD_PERSON))
                if (front) Pose(spot.x, spot.y, spot.z, yaw + 180f, -pitch)
                else Pose(spot.x, spot.y, spot.z, yaw, pitch)
            }
        }
        val done = publish(place(entity, tickDelta, live))
        // Given the published pitch, then yaw plus 180, then the feet-minus-camera offset, in that
        // order.
        PoseStack.m_51248307(done.pitch, 1f, 0f, 0f)
        PoseStack.m_51248307(done.yaw + 180f, 0f, 1f, 0f)
        PoseStack.m_36201038((feet.x - done.x).toFloat(), (feet.y - done.y).toFloat(), (feet.z - done.z).toFloat())
        return true
    }

    /**
     * Camera position and rotation in degrees, exposed as fields for callers outside Kotlin.
     */
    class Pose(@JvmField val x: Double, @JvmField val y: Double, @JvmField val z: Double, @JvmField val yaw: Float, @JvmField val pitch: Float)

    private const val LEGACY_THIRD_PERSON = 4.0
    private const val LEGACY_EYE_BACK = 0.1
    private const val FIRST_PERSON_MODE = 0
}
