package org.melmevik.polyplus.client.lobby

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.utils.Easing

/**
 * Frames the lobby avatar. While onboarding, the settle eases in and the
 * avatar turns toward the card on screen; a reaction layer also lets the
 * avatar nod, glance once at the camera, or wave back.
 */
object LobbyFraming {
    /** The scene camera's pitch, in degrees. */
    const val PITCH = 9.0
    /** Camera distance from the character. */
    const val DISTANCE = 6.2

    /** Where the character sits when fully styled: this fraction of the half
     *  view width off centre. */
    const val SCREEN_X = 0.58

    /**
     * The character's height on screen, in half-heights from centre.
     */
    private const val SCREEN_Y = -0.06

    /** Chest height over the feet, unscaled. */
    private const val CHEST = 1.05
    /** Eye height over the feet, unscaled. */
    private const val EYE = 1.62

    /** Settle rate, per second, both toward the styled shot and back out. */
    private const val RATE = 4.0

    /** Fraction of the horizontal view the side panel occupies when open. */
    @Volatile var panelInset = 0f
    /** Sets [panelInset]; [fill], the share of the view the panel covers, is the caller's measure (the inset alone frames the shot). */
    fun setPanelInset(inset: Float, fill: Float = 0f) { panelInset = inset }
    private const val MAX_INSET = 0.45
    /** Share of the subject's depth the close shot moves in by. */
    private const val FOCUS_ZOOM = 0.42
    /** Nearest subject depth a shot is computed for. */
    private const val MIN_SHOT_DEPTH = 0.5
    /** How far the subject's screen position is pulled toward centre. */
    private const val FOCUS_CENTER_PULL = 0.2
    /** Share of the body height the shot centres on. */
    private const val FOCUS_SUBJECT_SHARE = 0.6
    /** Player body's horizontal half-span in the unscaled hitbox, in blocks. */
    private const val FOCUS_BODY_HALF = 0.45
    /** Room above the body kept for the name tag, in blocks. */
    private const val FOCUS_TAG_LIFT = 0.42
    /**
     * Name tag height and half width, in layout units.
     */
    private const val FOCUS_TAG_HEIGHT = 34.0
    private const val FOCUS_TAG_HALF = 80.0

    /**
     * How deep the card is placed: this fraction of the CURRENT
     * camera-to-character depth.
     */
    private const val CARD_DEPTH = 0.4

    /** Share of the turn toward the card spent redirecting the body. */
    private const val BODY_SHARE = 0.3

    /** Reaction-layer timings/offsets. Durations are measured from the first
     *  frame after the reaction was requested. */
    private const val NOD_SECONDS = 0.55
    private const val NOD_DEGREES = 13.0
    private const val NOD_DIP = 0.32
    private const val NOD_REBOUND = 0.7
    private const val NOD_REBOUND_SHARE = 0.16
    private const val GLANCE_SECONDS = 1.3
    private const val GLANCE_IN = 0.22
    private const val GLANCE_OUT = 0.7
    private const val SWAY_SHARE = 0.25
    private const val WAVE_REST_SECONDS = 4.0

    enum class Reaction { NOD, GLANCE, WAVE }
    /**
     * Whether the framing settles toward the styled shot.
     */
    @Volatile var onboarding = false

    private val ease = LobbyEase()
    private val insetEase = LobbyEase()
    private var amount = 0.0
    private var inset = 0.0

    /** The card's position on screen, in half-widths from centre. */
    private var cardX = -0.45

    /** The card's position on screen, in half-heights from centre. */
    private var cardY = 0.0

    /** The camera the player actually sees, told by the scene each frame. */
    private var camera: Vec3 = Vec3(0.0, 0.0, 0.0)
    private var look: Vec3 = Vec3(0.0, 0.0, 1.0)
    private var tanV = 0.0
    private var aspect = 1.0
    private var reaction: Reaction? = null
    /**
     * Negative means the start of the reaction is not yet stamped.
     */
    private var reactedAt = -1.0
    private var waving = false

    /** Adopts the card's screen position for the following frames. */
    fun card(x: Double, y: Double) {
        cardX = x
        cardY = y
    }

    /** Drops the settle, the recorded view and any pending reaction. */
    fun reset() {
        ease.snap(0.0)
        amount = 0.0
        camera = Vec3(0.0, 0.0, 0.0)
        look = Vec3(0.0, 0.0, 1.0)
        tanV = 0.0
        aspect = 1.0
        reaction = null
        reactedAt = -1.0
        waving = false
    }

    /** Queues a reaction; a wave waits until the avatar is standing. */
    fun react(next: Reaction) {
        // A wave is deferred to steer. Any other reaction replaces the current one and restarts
        // its clock.
        if (next == Reaction.WAVE) waving = true else { reaction = next; reactedAt = -1.0 }
    }

    /** Steps the settle and returns this frame's turn share. */
    fun frame(time: Double, elapsed: Double, eased: Double, opening: Double): Double {
        val target = if (onboarding) 1.0 else 0.0
        // Before the opening ends, or with reduced motion, the settle jumps straight to its
        // target.
        if (time < opening || Motion.reduced) ease.snap(target) else ease.step(target, RATE, elapsed)
        amount = ease.value.coerceIn(0.0, 1.0)
        return amount * eased
    }

    /** Settles the side-panel allowance toward [panelInset] while active,
     *  and back to zero otherwise. */
    fun settleInset(elapsed: Double, active: Boolean, snap: Boolean) {
        val wanted = panelInset.toDouble()
        // A non-finite panel share counts as no panel. Otherwise the share is capped at MAX_INSET.
        val target = if (active && wanted.isFinite()) wanted.coerceIn(0.0, MAX_INSET) else 0.0
        if (snap || Motion.reduced) insetEase.snap(target) else insetEase.step(target, RATE, elapsed)
        inset = insetEase.value.coerceIn(0.0, MAX_INSET)
    }

    /**
     * Horizontal yaw, in degrees, that turns the view by the given share of
     * the panel inset: `atan(aspect * covered * tan(fov/2))`.
     */
    fun insetYaw(fov: Double, aspect: Double, share: Double): Double {
        val covered = inset * share.coerceIn(0.0, 1.0)
        if (covered <= 0.0 || aspect <= 0.0) return 0.0
        // With fov 70, aspect 16/9 and covered 0.45: tan 35° = 0.700, so atan(0.700 * 1.778 *
        // 0.45) = atan(0.560), about 29.2°.
        val turn = Math.toDegrees(atan(tan(Math.toRadians(fov / 2.0)) * aspect * covered))
        // Guards against a NaN turn, as from a field of view of 180° or more.
        return if (turn.isFinite()) turn else 0.0
    }

    /** The clamped camera shot the body owns for a corrective frame. */
    class Shot(val aim: Vec3, val distance: Double, val subject: Vec3)

    /**
     * A closer shot of the subject that keeps it clear of the layout's bars
     * and its name tag on screen, or null when the subject is too near or
     * the view is degenerate.
     */
    fun shot(view: LobbyEntrance.View, feet: Vec3, height: Double, diving: Boolean): Shot? {
        val raise = height * FOCUS_SUBJECT_SHARE
        val subject = feet.add(0.0, raise, 0.0)
        val offset = subject.subtract(view.camera)
        val depth = offset.dot(view.look)
        /**
         * Written as a negation so a NaN depth also yields null, since every comparison with NaN
         * is false. This also rejects a subject behind the camera or nearer than MIN_SHOT_DEPTH.
         */
        if (!(depth > MIN_SHOT_DEPTH && view.aspect > 0.0 && view.tanHalf > 0.0)) return null
        val reach = depth * (1 - FOCUS_ZOOM)
        /**
         * A dive aims straight at the subject and skips all of the on-screen clamping below.
         */
        if (diving) return Shot(subject, reach, subject)
        val span = reach * view.tanHalf
        // Size of one layout unit in normalized screen space, per axis.
        val unitX = 2 * min(1.0 / 1600, 1.0 / (900f * view.aspect))
        val unitY = 2 * min(view.aspect / 1600f, 1.0 / 900)
        /**
         * The subject is treated as at least as wide as its name tag, so neither the body nor the
         * tag can cross the side bar.
         */
        val halfWidth = max(FOCUS_BODY_HALF / (span * view.aspect), FOCUS_TAG_HALF * unitX)
        /**
         * Bound on the subject's centre: the right edge, less the panel inset, the bar and the
         * subject's own half width. The same value mirrored is the left bound.
         */
        val side = 1 - inset - LobbyLayout.barEnd.value * unitX - halfWidth
        /**
         * Room needed above the subject's centre: the body above it, the tag lift and the tag
         * height. Scaling by up.y shrinks the vertical extent as the camera pitches.
         */
        val above = (height - raise + FOCUS_TAG_LIFT) * view.up.y / span + FOCUS_TAG_HEIGHT * unitY
        val below = raise * view.up.y / span
        val top = 1 - LobbyLayout.top.value * unitY - above
        val bottom = LobbyLayout.pageBottom.value * unitY + below - 1
        /**
         * The live screen position is pulled 20% toward centre, squeezed by the inset, then kept
         * between the bars. A range that is already empty collapses to its midpoint.
         */
        val x = fit(
            offset.dot(view.right) / (depth * view.tanHalf * view.aspect) * (1 - FOCUS_CENTER_PULL) * (1 - inset),
            -side, side,
        )
        val y = fit(offset.dot(view.up) / (depth * view.tanHalf) * (1 - FOCUS_CENTER_PULL), bottom, top)
        /**
         * The aim is offset from the subject so that, from distance reach, the subject lands at
         * (x, y).
         */
        return Shot(subject.subtract(view.right.scale(x * span * view.aspect)).subtract(view.up.scale(y * span)), reach, subject)
    }

    /** Clamps into [low, high], or takes the midpoint when the range is empty. */
    private fun fit(value: Double, low: Double, high: Double): Double =
        if (low > high) (low + high) / 2.0 else value.coerceIn(low, high)

    /**
     * Where the camera must aim for the character's chest to sit at
     * [SCREEN_X]/[SCREEN_Y] on screen.
     */
    fun aim(rest: Vec3, yaw: Double, pitch: Double, fov: Double, aspect: Double): Vec3 {
        val (right, up) = basis(lookOf(yaw, pitch))
        // Half the visible height at DISTANCE. With fov 70: 6.2 * 0.700 = 4.34 blocks.
        val half = DISTANCE * tan(Math.toRadians(fov / 2.0))
        // SCREEN_Y up is the camera's +up: the character sits BELOW centre.
        val chest = rest.add(0.0, CHEST, 0.0)
            .subtract(right.scale(SCREEN_X * (1 - inset) * half * aspect))
            .subtract(up.scale(SCREEN_Y * half))
        return chest
    }

    /** Records the live camera view the settle aims against. */
    fun viewed(camera: Vec3, look: Vec3, fov: Double, aspect: Double) {
        this.camera = camera
        this.look = look
        tanV = tan(Math.toRadians(fov / 2.0))
        this.aspect = aspect
    }

    /**
     * Transforms the body's live inputs into this frame's gaze: it turns to
     * keep the CARD in frame, eased by the settle, with any reaction layered
     * on top. Returns whether the gaze was steered this frame.
     */
    fun steer(avatar: LobbyAvatar, time: Double): Boolean {
        if (waving && avatar.pose == Pose.STANDING) {
            waving = false
            // A second wave within WAVE_REST_SECONDS of the last one becomes a nod.
            if (avatar.gaze.wavedWithin(WAVE_REST_SECONDS)) { reaction = Reaction.NOD; reactedAt = -1.0 }
            else LobbyEntrance.wave(avatar)
        }
        val kind = reaction
        // The reaction clock starts on the first steered frame, not when react was called.
        if (kind != null && reactedAt < 0.0) reactedAt = time
        val since = time - reactedAt
        // This reads as since < (NOD_SECONDS or GLANCE_SECONDS); the if binds first.
        val reacting = kind != null && since < if (kind == Reaction.NOD) NOD_SECONDS else GLANCE_SECONDS
        if (!reacting) reaction = null
        // Once the settle is essentially out and no reaction is running, the gaze is left to the
        // body.
        if (amount <= 0.001 && !reacting) return false
        val gaze = avatar.gaze
        val idleYaw = avatar.rest.yaw + gaze.wanderYaw
        val idlePitch = gaze.wanderPitch
        val eye = avatar.position().add(0.0, EYE, 0.0)
        val (right, up) = basis(look)
        // Because depth is at least one block, the card sits at least 0.4 blocks in front of the
        // camera.
        val depth = currentDepth(eye) * CARD_DEPTH
        // The card's screen position is projected back into the world at that depth. The half
        // width there is depth * tanV * aspect.
        val card = camera.add(look.scale(depth)).add(right.scale(cardX * depth * tanV * aspect))
                .add(up.scale(cardY * depth * tanV))
        // Faces the card while keeping a quarter of the idle wander on top.
        var yaw = idleYaw + Mth.wrapDegrees(facing(eye, card) + (idleYaw - avatar.rest.yaw) * SWAY_SHARE.toFloat() - idleYaw) * amount.toFloat()
        var pitch = Mth.lerp(amount.toFloat(), idlePitch, tilt(eye, card) + idlePitch * SWAY_SHARE.toFloat())
        if (reacting && kind == Reaction.GLANCE) {
            val weight = glanceWeight(since / GLANCE_SECONDS)
            // wrapDegrees makes the glance take the short way round.
            yaw += Mth.wrapDegrees(facing(eye, camera) - yaw) * weight
            pitch += (tilt(eye, camera) - pitch) * weight
        }
        val nod = if (reacting && kind == Reaction.NOD) (nodCurve(since / NOD_SECONDS) * NOD_DEGREES).toFloat() else 0f
        // The BODY turns only part of the way toward the card. Facing only —
        // the character stays where it is.
        val body = avatar.rest.yaw + Mth.wrapDegrees(facing(eye, card) - avatar.rest.yaw) * (BODY_SHARE * amount).toFloat()
        gaze.aim(yaw, pitch, body, reacting, nod)
        return true
    }

    /** Quick in, long hold, gradual out. */
    private fun glanceWeight(progress: Double): Float {
        val rise = Easing.smoothstep((progress / GLANCE_IN).toFloat())
        val fall = Easing.smoothstep(((progress - GLANCE_OUT) / (1 - GLANCE_OUT)).toFloat())
        return rise * (1 - fall)
    }

    /** A dip, an overshooting rebound, then a settle back to rest. */
    private fun nodCurve(progress: Double): Double = when {
        // The nod dips to the full NOD_DEGREES (13°), overshoots upward by 16% (about 2.1°), then
        // returns to 0.
        progress < NOD_DIP -> Easing.smoothstep((progress / NOD_DIP).toFloat()).toDouble()
        progress < NOD_REBOUND -> 1 - (1 + NOD_REBOUND_SHARE) *
                Easing.smoothstep(((progress - NOD_DIP) / (NOD_REBOUND - NOD_DIP)).toFloat())
        else -> -NOD_REBOUND_SHARE * (1 - Easing.smoothstep(((progress - NOD_REBOUND) / (1 - NOD_REBOUND)).toFloat()))
    }

    /** Depth to the character's LIVE place along the view, at least one block. */
    private fun currentDepth(eye: Vec3): Double =
            eye.subtract(camera).dot(look).coerceAtLeast(1.0)

    private fun lookOf(yaw: Double, pitch: Double): Vec3 {
        val y = Math.toRadians(yaw)
        val p = Math.toRadians(pitch)
        // Yaw 0 faces +z, and positive pitch looks down, as in Minecraft.
        return Vec3(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
    }

    private fun basis(look: Vec3): Pair<Vec3, Vec3> {
        // A look straight up or down has no horizontal right; the cross product is zero there.
        val right = look.cross(Vec3(0.0, 1.0, 0.0)).normalize()
        return right to right.cross(look)
    }

    /** Yaw in MC's sin/cos convention (south is +z) facing [to]. */
    private fun facing(from: Vec3, to: Vec3): Float =
        Math.toDegrees(atan2(-(to.x - from.x), to.z - from.z)).toFloat()

    private fun tilt(from: Vec3, to: Vec3): Float {
        val flat = hypot(to.x - from.x, to.z - from.z)
        // Negated because Minecraft pitch is positive downward, so a target above gives a negative
        // tilt.
        return (-Math.toDegrees(atan2(to.y - from.y, flat))).toFloat()
    }
}
