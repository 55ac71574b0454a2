package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_94584382
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.utils.Easing
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

object LobbyFraming {
    const val PITCH = 9.0

    // Height above the rest position that the camera aims at.
    private const val CHEST = 1.05

    // Eye height above the avatar's feet.
    private const val EYE = 1.62

    const val DISTANCE = 6.2
    const val SCREEN_X = 0.58
    private const val SCREEN_Y = -0.06

    private const val RATE = 4.0
    private const val MAX_INSET = 0.45
    private const val FOCUS_ZOOM = 0.42
    private const val MIN_SHOT_DEPTH = 0.5
    private const val FOCUS_CENTER_PULL = 0.2

    // Share of the body height at which the shot's subject point sits.
    private const val FOCUS_SUBJECT_SHARE = 0.6
    private const val FOCUS_BODY_HALF = 0.45
    private const val FOCUS_TAG_HEIGHT = 34.0
    private const val FOCUS_TAG_HALF = 80.0

    // Room left above the head for the name tag.
    private const val FOCUS_TAG_LIFT = 0.42

    // Share of the eye's depth at which the card the model looks at sits.
    private const val CARD_DEPTH = 0.4

    // Share of the turn toward the card that the body takes.
    private const val BODY_SHARE = 0.3

    // Reactions: seconds from trigger to the resting pose, and the nod
    // curve's phase boundaries as shares of its length.
    private const val NOD_SECONDS = 0.55
    private const val NOD_DIP = 0.32
    private const val NOD_REBOUND = 0.7
    private const val NOD_DEGREES = 13.0
    private const val NOD_REBOUND_SHARE = 0.16

    // The glance turns in over the first GLANCE_IN of its length and back out
    // from GLANCE_OUT on.
    private const val GLANCE_SECONDS = 1.3
    private const val GLANCE_IN = 0.22
    private const val GLANCE_OUT = 0.7

    // A wave this many seconds after the last one becomes a nod instead.
    private const val WAVE_REST_SECONDS = 4.0

    // Share of the idle sway kept while looking at the card.
    private const val SWAY_SHARE = 0.25

    @Volatile
    var onboarding: Boolean = false

    private val ease = LobbyEase()
    private val insetEase = LobbyEase()
    private var amount = 0.0
    private var inset = 0.0
    // Card position as a share of the half view.
    private var cardX = -0.45
    private var cardY = 0.0
    // The view recorded by `viewed`: the gaze steer needs it to place the card
    // in the world.
    private var camera = C_94584382(0.0, 0.0, 0.0)
    private var look = C_94584382(0.0, 0.0, 1.0)
    private var tanV = 0.0
    private var aspect = 1.0

    /** Requested panel inset, eased into `inset` by settleInset. */
    @Volatile
    var panelInset: Float = 0f

    private var reaction: Reaction? = null
    private var reactedAt = -1.0
    private var waving = false

    enum class Reaction { NOD, GLANCE, WAVE }

    /** Places the card the model looks at. */
    fun card(x: Double, y: Double) {
        cardX = x
        cardY = y
    }

    /** A new screen starts at rest, not mid-swing from the last one. */
    fun reset() {
        // Panel inset and card place carry over to the next screen.
        ease.snap(0.0)
        amount = 0.0
        camera = C_94584382(0.0, 0.0, 0.0)
        look = C_94584382(0.0, 0.0, 1.0)
        tanV = 0.0
        aspect = 1.0
        reaction = null
        reactedAt = -1.0
        waving = false
    }

    fun react(next: Reaction) {
        // A wave only sets a flag; steer plays it once the avatar stands. Nod and glance restart,
        // and their start time is stamped on the next steer.
        if (next == Reaction.WAVE) waving = true else {
            reaction = next
            reactedAt = -1.0
        }
    }

    /** Eases the overlay's amount toward onboarding and returns it scaled by
     *  eased; snapped while opening or under reduced motion. */
    fun frame(time: Double, elapsed: Double, eased: Double, opening: Double): Double {
        val target = if (onboarding) 1.0 else 0.0
        // While the screen is still opening, the amount jumps to its target.
        if (time < opening || Motion.getReduced()) ease.snap(target) else ease.step(target, RATE, elapsed)
        amount = ease.value.coerceIn(0.0, 1.0)
        return amount * eased
    }

    /** Eased toward panelInset while active; snapped on request or under
     *  reduced motion. */
    fun settleInset(elapsed: Double, active: Boolean, snap: Boolean) {
        val panel = panelInset.toDouble()
        // A NaN or infinite request settles toward zero instead of reaching the ease.
        val target = if (active && panel.isFinite())
            panel.coerceIn(0.0, MAX_INSET)
        else
            0.0
        if (snap || Motion.getReduced()) insetEase.snap(target) else insetEase.step(target, RATE, elapsed)
        // Clamped again so inset stays within 0 to MAX_INSET whatever the ease returns.
        inset = insetEase.value.coerceIn(0.0, MAX_INSET)
    }

    /** The yaw that turns the view by the covered share of its half-width. */
    fun insetYaw(fov: Double, aspect: Double, share: Double): Double {
        // Example: fov 70, aspect 16/9, inset 0.45, share 1 gives tan(35°) × 1.778 ≈ 1.245, × 0.45
        // ≈ 0.560, a yaw of about 29.3°.
        val coverage = inset * share.coerceIn(0.0, 1.0)
        if (coverage > 0.0 && aspect > 0.0) {
            val halfWidth = tan(Math.toRadians(fov / 2.0)) * aspect
            val yaw = Math.toDegrees(atan(halfWidth * coverage))
            return if (yaw.isFinite()) yaw else 0.0
        }
        return 0.0
    }

    /**
     * Frames the subject beside the panel, or null when it stands too close
     * or the view is degenerate.
     */
    fun shot(view: LobbyEntrance.View, feet: C_94584382, height: Double, diving: Boolean): Shot? {
        val raise = height * FOCUS_SUBJECT_SHARE
        val subject = feet.m_88858529(0.0, raise, 0.0)
        val line = subject.m_70240096(view.camera)
        val depth = line.m_99608463(view.look)
        // Null when the subject is 0.5 deep or less, or the view has no width or height.
        if (depth > MIN_SHOT_DEPTH && view.aspect > 0.0 && view.tanHalf > 0.0) {
            // Example: a subject 10 deep gives a shot distance of 5.8.
            val reach = depth * (1.0 - FOCUS_ZOOM)
            if (diving) {
                // A dive aims straight at the subject and skips the panel and tag placement.
                return Shot(subject, reach, subject)
            }
            val frameHeight = reach * view.tanHalf
            // One reference pixel, as a share of the half view.
            val pixelX = 2.0 * minOf(1.0 / 1600.0, 1.0 / (900f * view.aspect))
            val pixelY = 2.0 * minOf(view.aspect / 1600f, 1.0 / 900.0)
            val halfWidth = maxOf(FOCUS_BODY_HALF / (frameHeight * view.aspect), FOCUS_TAG_HALF * pixelX)
            // Can go negative when the panel, bar and tag leave no room; fit then centres x
            // instead of throwing.
            val side = 1.0 - inset - LobbyLayout.barEnd.value * pixelX - halfWidth
            // Room the body needs above and below the subject point, with the tag on top.
            val above = (height - raise + FOCUS_TAG_LIFT) * view.up.f_95060918 / frameHeight + FOCUS_TAG_HEIGHT * pixelY
            val below = raise * view.up.f_95060918 / frameHeight
            val top = 1.0 - LobbyLayout.top.value * pixelY - above
            val bottom = LobbyLayout.pageBottom.value * pixelY + below - 1.0
            // The subject's current screen offset, pulled in by 0.8 and by the uncovered share,
            // held inside the free strip.
            val x = fit(
                line.m_99608463(view.right) / (depth * view.tanHalf * view.aspect) * 0.8 * (1.0 - inset),
                -side, side
            )
            val y = fit(line.m_99608463(view.up) / (depth * view.tanHalf) * 0.8, bottom, top)
            val aim = subject
                .m_70240096(scale(view.right, x * frameHeight * view.aspect))
                .m_70240096(scale(view.up, y * frameHeight))
            return Shot(aim, reach, subject)
        }
        return null
    }

    // Fit, not clamp: coerceIn throws on inverted bounds, so an empty range
    // settles on its middle instead.
    private fun fit(value: Double, low: Double, high: Double): Double =
        if (low > high) (low + high) / 2.0 else value.coerceIn(low, high)

    /** The point the camera aims at for a rest position, shifted so the body
     *  sits beside the panel. */
    fun aim(rest: C_94584382, yaw: Double, pitch: Double, fov: Double, aspect: Double): C_94584382 {
        val (right, up) = basis(lookOf(yaw, pitch))
        // Half the view height at DISTANCE; at fov 70 it is 6.2 × 0.700 ≈ 4.34.
        val half = DISTANCE * tan(Math.toRadians(fov / 2.0))
        return rest.m_88858529(0.0, CHEST, 0.0)
            .m_70240096(scale(right, SCREEN_X * (1.0 - inset) * half * aspect))
            .m_70240096(scale(up, SCREEN_Y * half))
    }

    /** Records the current view for the gaze steer. */
    fun viewed(camera: C_94584382, look: C_94584382, fov: Double, aspect: Double) {
        this.camera = camera
        this.look = look
        tanV = tan(Math.toRadians(fov / 2.0))
        this.aspect = aspect
    }

    // The gaze: steer the head toward the hovered card so the player watches
    // their choice instead of the cursor, and play any pending reaction.
    fun steer(avatar: LobbyAvatar, time: Double): Boolean {
        if (waving && avatar.pose == LobbyPose.STANDING) {
            waving = false
            // A second wave within WAVE_REST_SECONDS of the last plays as a nod.
            if (avatar.gaze.wavedWithin(WAVE_REST_SECONDS)) {
                reaction = Reaction.NOD
                reactedAt = -1.0
            } else {
                LobbyEntrance.wave(avatar)
            }
        }
        val kind = reaction
        if (kind != null && reactedAt < 0) reactedAt = time
        val progress = time - reactedAt
        // Nod lasts 0.55 s, glance 1.3 s; a wave never becomes the reaction.
        val playing = kind != null && progress < if (kind == Reaction.NOD) NOD_SECONDS else GLANCE_SECONDS
        if (!playing) reaction = null
        // A playing reaction keeps the steer alive even with the overlay closed.
        if (amount <= 1e-3 && !playing) return false

        val gaze = avatar.gaze
        val idleYaw = avatar.rest.yaw + gaze.wanderYaw
        val idlePitch = gaze.wanderPitch

        val eye = position(avatar).m_88858529(0.0, EYE, 0.0)
        val (right, up) = basis(look)
        // The card sits at 40% of the eye's depth, so its world place tracks how far the model
        // stands.
        val eyeDepth = currentDepth(eye) * CARD_DEPTH
        val card = camera
            .m_88217972(scale(look, eyeDepth))
            .m_88217972(scale(right, cardX * eyeDepth * tanV * aspect))
            .m_88217972(scale(up, cardY * eyeDepth * tanV))

        val blend = amount.toFloat()
        // At blend 0 the idle sway alone; at 1 the card direction plus a quarter of the wander.
        var yaw = idleYaw + LobbyMth.wrapDegrees(facing(eye, card) + (idleYaw - avatar.rest.yaw) * 0.25f - idleYaw) * blend
        var pitch = LobbyMth.lerp(amount.toFloat(), idlePitch, tilt(eye, card) + idlePitch * 0.25f)
        if (playing && kind == Reaction.GLANCE) {
            // Pull the gaze onto the camera and let it go again.
            val weight = glanceWeight(progress / GLANCE_SECONDS)
            // Wrapped so the head takes the short way round to the camera.
            yaw += LobbyMth.wrapDegrees(facing(eye, camera) - yaw) * weight
            pitch += (tilt(eye, camera) - pitch) * weight
        }
        val dip = if (playing && kind == Reaction.NOD)
            (nodCurve(progress / NOD_SECONDS) * NOD_DEGREES).toFloat() else 0f
        // The body turns 30% of the way to the card at full amount and stays on its rest yaw when
        // closed.
        val body = avatar.rest.yaw + LobbyMth.wrapDegrees(facing(eye, card) - avatar.rest.yaw) * (BODY_SHARE * amount).toFloat()
        gaze.aim(yaw, pitch, body, playing, dip)
        return true
    }

    /**
     * Rises over the first GLANCE_IN of the glance and falls from GLANCE_OUT on.
     */
    private fun glanceWeight(t: Double): Float {
        val up = Easing.smoothstep((t / GLANCE_IN).toFloat())
        val down = Easing.smoothstep(((t - GLANCE_OUT) / (1 - GLANCE_OUT)).toFloat())
        return up * (1 - down)
    }

    /**
     * The nod's dip-and-rebound: ease in to the dip bottom, overshoot past it,
     * ease back to rest.
     */
    private fun nodCurve(t: Double): Double = when {
        t < NOD_DIP ->
            Easing.smoothstep((t / NOD_DIP).toFloat()).toDouble()
        t < NOD_REBOUND -> {
            val u = Easing.smoothstep(((t - NOD_DIP) / (NOD_REBOUND - NOD_DIP)).toFloat())
            1 - (1 + NOD_REBOUND_SHARE) * u
        }
        else -> -NOD_REBOUND_SHARE * (1 - Easing.smoothstep(((t - NOD_REBOUND) / (1 - NOD_REBOUND)).toFloat()))
    }

    /** How far in front of the camera the eye sits now, floored so the sway
     *  stays bounded as the camera crosses it. */
    private fun currentDepth(eye: C_94584382): Double =
        eye.m_70240096(camera).m_99608463(look).coerceAtLeast(1.0)

    /**
     * Yaw 0 and pitch 0 give (0, 0, 1); positive pitch gives a negative middle component.
     */
    private fun lookOf(yaw: Double, pitch: Double): C_94584382 {
        val y = Math.toRadians(yaw)
        val p = Math.toRadians(pitch)
        return C_94584382(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
    }

    private fun basis(look: C_94584382): Pair<C_94584382, C_94584382> {
        val right = look.m_19123419(C_94584382(0.0, 1.0, 0.0)).m_46481716()
        return right to right.m_19123419(look)
    }

    private fun facing(from: C_94584382, to: C_94584382): Float =
        Math.toDegrees(atan2(-(to.f_96140729 - from.f_96140729), to.f_88390642 - from.f_88390642)).toFloat()

    private fun tilt(from: C_94584382, to: C_94584382): Float =
        (-Math.toDegrees(
            atan2(
                to.f_95060918 - from.f_95060918,
                hypot(to.f_96140729 - from.f_96140729, to.f_88390642 - from.f_88390642)
            )
        )).toFloat()

    class Shot(val aim: C_94584382, val distance: Double, val subject: C_94584382)
}
