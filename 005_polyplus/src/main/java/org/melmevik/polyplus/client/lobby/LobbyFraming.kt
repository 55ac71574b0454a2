/*
 * Drives the lobby camera framing and the avatar's head and body aim. frame and settleInset ease
 * the onboarding amount and the panel inset toward their targets. shot and aim turn these values
 * into camera aim points. viewed stores the live camera, and steer needs both it and amount to
 * place a card point and turn the avatar toward it. So viewed and frame should run before steer on
 * each frame, and react queues nods and glances that steer then plays over time.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan
import net.minecraft.class_243
import net.minecraft.class_3532
import net.minecraft.class_4050
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.utils.Easing

internal object LobbyFraming {

    /**
     * Written from outside; a non-finite value counts as 0, and anything else is clamped to
     * MAX_INSET.
     */
    @Volatile
    var panelInset: Float = 0f

    @Volatile
    var onboarding: Boolean = false

    const val PITCH = 9.0

    const val DISTANCE = 6.2

    /**
     * Fractions of the half-screen used by aim to offset the avatar sideways and vertically.
     */
    const val SCREEN_X = 0.58
    private const val SCREEN_Y = -0.06

    private const val CHEST = 1.05

    private const val EYE = 1.62

    private const val RATE = 4.0

    private const val MAX_INSET = 0.45

    /**
     * Shot distance is depth × 0.58, so a subject 10 deep gives 5.8.
     */
    private const val FOCUS_ZOOM = 0.42

    private const val MIN_SHOT_DEPTH = 0.5

    /**
     * Screen offsets are scaled by 0.8, pulling the subject toward the centre.
     */
    private const val FOCUS_CENTER_PULL = 0.2
    private const val FOCUS_SUBJECT_SHARE = 0.6

    private const val FOCUS_BODY_HALF = 0.45

    private const val FOCUS_TAG_LIFT = 0.42

    /**
     * Layout units, converted through sub or subTall in shot.
     */
    private const val FOCUS_TAG_HEIGHT = 34.0

    private const val FOCUS_TAG_HALF = 80.0

    /**
     * The card point sits at 40% of the eye's depth from the camera.
     */
    private const val CARD_DEPTH = 0.40

    private const val BODY_SHARE = 0.3

    /**
     * The nod dips to full depth by 32% of its span, overshoots to −16% by 70%, then settles back
     * to 0.
     */
    private const val NOD_SECONDS = 0.55
    private const val NOD_DEGREES = 13.0
    private const val NOD_DIP = 0.32
    private const val NOD_REBOUND = 0.70
    private const val NOD_REBOUND_SHARE = 0.16

    /**
     * The glance fades in over the first 22% and fades out after 70%; the sway constant keeps 25%
     * of the wander angle while framing.
     */
    private const val GLANCE_SECONDS = 1.3
    private const val GLANCE_IN = 0.22
    private const val GLANCE_OUT = 0.70
    private const val SWAY_SHARE = 0.25

    /**
     * A wave asked for within this many seconds of the last one becomes a nod instead.
     */
    private const val WAVE_REST_SECONDS = 4.0

    private val ease = org.melmevik.polyplus.client.lobby.LobbyEase()
    private val insetEase = org.melmevik.polyplus.client.lobby.LobbyEase()
    private var amount = 0.0
    private var inset = 0.0

    /**
     * Normalized screen offsets of the card, set through card().
     */
    private var cardX = -0.45
    private var cardY = 0.0

    private var camera = class_243(0.0, 0.0, 0.0)
    private var look = class_243(0.0, 0.0, 1.0)
    private var tanV = 0.0
    private var aspect = 1.0

    /**
     * A reactedAt of −1 means the reaction has not started yet; steer stamps the time on its next
     * call.
     */
    private var reaction: Reaction? = null
    private var reactedAt = -1.0
    private var waving = false

    enum class Reaction { NOD, GLANCE, WAVE }

    fun card(x: Double, y: Double) {
        cardX = x
        cardY = y
    }

    /**
     * Leaves the inset, insetEase and the card position unchanged.
     */
    fun reset() {
        ease.snap(0.0)
        amount = 0.0
        camera = class_243(0.0, 0.0, 0.0)
        look = class_243(0.0, 0.0, 1.0)
        tanV = 0.0
        aspect = 1.0
        reaction = null
        reactedAt = -1.0
        waving = false
    }

    /**
     * A wave is only flagged, and steer plays it; a nod or glance replaces the current reaction
     * and starts again.
     */
    fun react(next: Reaction) {
        if (next == Reaction.WAVE) waving = true else {
            reaction = next
            reactedAt = -1.0
        }
    }

    /**
     * Snaps before the opening time or under reduced motion. The result scales eased, so amount
     * 0.5 with eased 0.8 returns 0.4.
     */
    fun frame(time: Double, elapsed: Double, eased: Double, opening: Double): Double {
        val target = if (onboarding) 1.0 else 0.0
        if (time < opening || org.melmevik.design.ui.a11y.Motion.reduced) ease.snap(target)
        else ease.step(target, RATE, elapsed)
        amount = ease.value.coerceIn(0.0, 1.0)
        return eased * amount
    }

    fun settleInset(elapsed: Double, active: Boolean, snap: Boolean) {
        val wanted = panelInset.toDouble()
        val target = if (active && wanted.isFinite()) wanted.coerceIn(0.0, MAX_INSET) else 0.0
        if (snap || org.melmevik.design.ui.a11y.Motion.reduced) insetEase.snap(target)
        else insetEase.step(target, RATE, elapsed)
        inset = insetEase.value.coerceIn(0.0, MAX_INSET)
    }

    /**
     * Gives the yaw angle whose tangent is inset × share of the half-width. With fov 90, aspect
     * 1.6 and o 0.25, h is 0.4, about 21.8°.
     */
    fun insetYaw(fov: Double, aspect: Double, share: Double): Double {
        val o = inset * share.coerceIn(0.0, 1.0)
        if (o <= 0.0 || aspect <= 0.0) return 0.0
        val h = Math.tan(Math.toRadians(fov / 2.0)) * aspect * o
        val d = Math.toDegrees(Math.atan(h))
        return if (d.isFinite()) d else 0.0
    }

    class Shot(
        val aim: class_243,
        val distance: Double,
        val subject: class_243,
    )

    /**
     * The subject is 60% up the body and depth is measured along look. A null result means the
     * subject is too close or behind, or the view is degenerate. Diving aims straight at the
     * subject; otherwise the aim is shifted so the subject lands where the clamped gazeX and gazeY
     * say.
     */
    fun shot(
        view: org.melmevik.polyplus.client.lobby.LobbyEntrance.View,
        feet: class_243,
        height: Double,
        diving: Boolean,
    ): Shot? {
        val raise = height * 0.6
        val subject = feet.method_1031(0.0, raise, 0.0)
        val to = subject.method_1020(view.camera)
        val depth = to.method_1026(view.look)
        if (!(depth > MIN_SHOT_DEPTH && view.aspect > 0.0 && view.tanHalf > 0.0)) return null
        val distance = depth * (1.0 - FOCUS_ZOOM)
        if (diving) return Shot(subject, distance, subject)
        /**
         * The half-height and half-width of the view at the shot distance.
         */
        val plane = distance * view.tanHalf
        val side = plane * view.aspect
        // Size of one layout unit in normalized screen coordinates, measured against a 1600x900 reference.
        val sub = 2.0 * min(0.000625, 1.0 / (900f * view.aspect))
        val subTall = 2.0 * min(view.aspect / 1600f, 1.0 / 900.0)

        // Keep the subject clear of the panel column on the side and of the top and bottom bars.
        val rail = LobbyLayout.barEnd.value * sub
        val halfWidth = max(FOCUS_BODY_HALF / side, FOCUS_TAG_HALF * sub)
        val sideLimit = 1.0 - inset - rail - halfWidth
        // The status tag sits above the head, so it counts towards the space needed at the top.
        val above = (height - raise + FOCUS_TAG_LIFT) * view.up.field_1351 / plane + FOCUS_TAG_HEIGHT * subTall
        /**
         * Scaled by the vertical part of up, so a pitched camera shrinks it.
         */
        val below = raise * view.up.field_1351 / plane
        val top = 1.0 - LobbyLayout.top.value * subTall - above
        val bottom = LobbyLayout.pageBottom.value * subTall + below - 1.0

        /**
         * The subject's current screen position, pulled toward the centre and squeezed by the
         * inset, then kept inside the safe area.
         */
        val gazeX = fit(
            to.method_1026(view.right) / (depth * view.tanHalf * view.aspect) * (1.0 - FOCUS_CENTER_PULL) * (1.0 - inset),
            -sideLimit,
            sideLimit,
        )
        val gazeY = fit(
            to.method_1026(view.up) / (depth * view.tanHalf) * (1.0 - FOCUS_CENTER_PULL),
            bottom,
            top,
        )
        /**
         * The aim moves opposite to the offset, so the subject shows at that offset.
         */
        val guess = subject
            .method_1020(view.right.method_1021(gazeX * plane * view.aspect))
            .method_1020(view.up.method_1021(gazeY * plane))

        return Shot(guess, distance, subject)
    }

    // Clamps into [low, high]; if the range is empty, settles on its midpoint.
    private fun fit(value: Double, lo: Double, hi: Double): Double =
        if (lo > hi) (lo + hi) / 2.0 else value.coerceIn(lo, hi)

    /**
     * Raised to chest height and shifted along right by SCREEN_X × (1 − inset) of the half-width
     * at DISTANCE. With fov 70, aspect 16/9 and inset 0, the shift is about 4.48.
     */
    fun aim(rest: class_243, yaw: Double, pitch: Double, fov: Double, aspect: Double): class_243 {
        val look = lookOf(yaw, pitch)
        val (right, up) = basis(look)
        val half = DISTANCE * tan(Math.toRadians(fov / 2.0))
        val side = SCREEN_X * (1.0 - inset) * half * aspect
        val lift = SCREEN_Y * half
        return rest.method_1031(0.0, CHEST, 0.0)
            .method_1020(right.method_1021(side))
            .method_1020(up.method_1021(lift))
    }

    fun viewed(camera: class_243, look: class_243, fov: Double, aspect: Double) {
        this.camera = camera
        this.look = look
        this.tanV = tan(Math.toRadians(fov / 2.0))
        this.aspect = aspect
    }

    /**
     * Returns false with no effect when framing is near zero and no reaction is running.
     */
    fun steer(avatar: org.melmevik.polyplus.client.lobby.LobbyAvatar, time: Double): Boolean {
        if (waving && avatar.method_18376() == class_4050.field_18076) {
            waving = false
            if (avatar.gaze.wavedWithin(WAVE_REST_SECONDS)) {
                reaction = Reaction.NOD
                reactedAt = -1.0
            } else org.melmevik.polyplus.client.lobby.LobbyEntrance.wave(avatar)
        }
        var pending = reaction
        if (pending != null && reactedAt < 0.0) reactedAt = time
        val lived = time - reactedAt
        val span = if (pending == Reaction.NOD) NOD_SECONDS else GLANCE_SECONDS
        var active = pending != null && lived < span
        if (!active) pending = null.also { reaction = null }

        if (amount <= 0.001 && !active) return false

        val gaze = avatar.gaze
        val wanderYaw = avatar.rest.yaw + gaze.wanderYaw
        val wanderPitch = gaze.wanderPitch

        val eye = avatar.method_19538().method_1031(0.0, EYE, 0.0)
        val (right, up) = basis(look)
        // Eye depth is at least 1, so the card stays at least 0.4 in front of the camera.
        val carry = currentDepth(eye) * CARD_DEPTH
        val card = camera
            .method_1019(look.method_1021(carry))
            .method_1019(right.method_1021(cardX * carry * tanV * aspect))
            .method_1019(up.method_1021(cardY * carry * tanV))

        val faceYaw = facing(eye, card)
        val followYaw = faceYaw + (wanderYaw - avatar.rest.yaw) * SWAY_SHARE.toFloat()
        // amount weights the move from the wander angles toward the card-facing ones.
        var yaw = wanderYaw + class_3532.method_15393(followYaw - wanderYaw) * amount.toFloat()
        var pitch = class_3532.method_16439(amount.toFloat(), wanderPitch, tilt(eye, card) + wanderPitch *
            SWAY_SHARE.toFloat())

        if (active && pending == Reaction.GLANCE) {
            val w = glanceWeight(lived / GLANCE_SECONDS)
            yaw += class_3532.method_15393(facing(eye, camera) - yaw) * w
            pitch += (tilt(eye, camera) - pitch) * w
        }
        // Up to 13° of dip, and a rebound of about −2.08°.
        val nodOffset = if (active && pending == Reaction.NOD) (nodCurve(lived / NOD_SECONDS) * NOD_DEGREES).toFloat() else 0f

        // The body turns only 30% toward the card, scaled again by amount.
        val bodyYaw = avatar.rest.yaw + class_3532.method_15393(facing(eye, card) - avatar.rest.yaw) * (BODY_SHARE * amount).toFloat()
        gaze.aim(yaw, pitch, bodyYaw, active, nodOffset)
        return true
    }

    /**
     * The product of a rise and a fall, so the weight is highest between the two phases.
     */
    private fun glanceWeight(p: Double): Float {
        val grow = org.melmevik.polyplus.client.utils.Easing.smoothstep((p / GLANCE_IN).toFloat())
        val shrink = 1f - org.melmevik.polyplus.client.utils.Easing.smoothstep(((p - GLANCE_OUT) / (1.0 - GLANCE_OUT)).toFloat())
        return grow * shrink
    }

    private fun nodCurve(p: Double): Double = when {
        p < NOD_DIP -> org.melmevik.polyplus.client.utils.Easing.smoothstep((p / NOD_DIP).toFloat()).toDouble()
        p < NOD_REBOUND -> 1.0 - (1.0 + NOD_REBOUND_SHARE) *
                org.melmevik.polyplus.client.utils.Easing.smoothstep(((p - NOD_DIP) / (NOD_REBOUND - NOD_DIP)).toFloat())
        else -> -NOD_REBOUND_SHARE * (1.0 - org.melmevik.polyplus.client.utils.Easing.smoothstep(((p - NOD_REBOUND) / (1.0 - NOD_REBOUND)).toFloat()))
    }

    /**
     * Depth is measured along the stored look from the camera stored by viewed.
     */
    private fun currentDepth(eye: class_243): Double {
        val into = eye.method_1020(camera).method_1026(look)
        return into.coerceAtLeast(1.0)
    }

    /**
     * Yaw 0, pitch 0 gives +z; a positive pitch points downward.
     */
    private fun lookOf(yaw: Double, pitch: Double): class_243 {
        val y = Math.toRadians(yaw)
        val p = Math.toRadians(pitch)
        return class_243(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
    }

    /**
     * The cross product falls apart when look is straight up or down.
     */
    private fun basis(look: class_243): Pair<class_243, class_243> {
        val right = look.method_1036(class_243(0.0, 1.0, 0.0)).method_1029()
        val up = right.method_1036(look)
        return right to up
    }

    /**
     * Matches lookOf, so a target straight along +z gives 0.
     */
    private fun facing(from: class_243, to: class_243): Float {
        val dx = to.field_1352 - from.field_1352
        val dz = to.field_1350 - from.field_1350
        return Math.toDegrees(atan2(-dx, dz)).toFloat()
    }

    /**
     * Negative for targets above, matching lookOf's pitch sign.
     */
    private fun tilt(from: class_243, to: class_243): Float {
        val dy = to.field_1351 - from.field_1351
        val dist = Math.hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350)
        return (-Math.toDegrees(atan2(dy, dist))).toFloat()
    }
}
