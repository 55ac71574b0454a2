/*
 * Lets the pointer pick up the local lobby avatar, dangle it below the cursor and drop it back to
 * its rest spot. Each frame, sight records the avatar's screen-space bounds and camera, which
 * touches, grab and drag read to turn pointer positions into targets in the avatar's plane. Each
 * game tick, tick advances either the hold (cursor follow plus a pendulum) or the drop (an arc to
 * rest, then a brief crouch). While held, the emote controller's clock is replaced by clockMs, so
 * the dangle animation's root roll follows the pendulum angle. release and cancel put the previous
 * clock back.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteBundles
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.utils.Easing

object LobbyGrab {
    private const val NANOS = 1_000_000_000.0
    /**
     * One game tick in seconds. The follow rate, the pendulum substep, the drop duration and the
     * clock interpolation all use it.
     */
    private const val TICK_SECONDS = 0.05
    private const val NECK = 1.4
    /**
     * Pendulum rod length in blocks, from the gripped neck point down to the swinging bob.
     */
    private const val ROD = 0.85
    private const val GRAVITY = 30.0
    private const val DAMPING = 0.8
    private const val SUBSTEPS = 4
    private const val MAX_SWING = 70.0
    private const val FOLLOW_RATE = 16.0
    private const val MAX_REACH = 4.0
    private const val MIN_LIFT = 0.45
    private const val MAX_LIFT = 3.5
    private const val MIN_SCALE = 1e-4
    private const val DROP_GRAVITY = 32.0
    private const val MIN_DROP_TICKS = 5
    private const val HOP = 0.35
    private const val SQUASH_TICKS = 6
    private const val HEAD_HEIGHT = 1.6
    private const val TURN_AROUND = 180f
    private const val BASE_TICKS = 10.0
    private const val FLAIL = 1.0
    private const val ARM_SWING = 30.0
    private const val ARM_SPREAD = 18.0
    private const val LEG_KICK = 32.0
    private const val HOP_ARC = 4.0
    private val DANGLE_ID = Identifier.fromNamespaceAndPath("polyplus", "lobby/dangle")

    /**
     * State of one active hold. The screen-to-world scale is copied in at grab time, and the
     * anchor is the avatar's rest position.
     */
    private class Hold(
        val avatar: LobbyAvatar,
        val anchor: Vec3,
        val previousClock: (() -> Long)?,
    ) {
        var neckX = 0.0; var neckY = 0.0
        var perRight = 1.0; var perUp = 1.0
        // Avatar offset from the anchor in blocks: u runs along the camera's right vector and v is
        // vertical.
        var u = 0.0; var v = 0.0
        var targetU = 0.0; var targetV = MIN_LIFT
        // Pendulum bob position and its previous position, in the same u/v plane, for Verlet
        // integration.
        var bobU = 0.0; var bobV = -ROD
        var lastBobU = 0.0; var lastBobV = -ROD
        var swing = 0.0; var lastSwing = 0.0
        // Time of the latest step, so clockMs can interpolate between the last two swing values
        // within a tick.
        var tickNanos = System.nanoTime()
        // Set only while play runs, so the controller reads clock 0 when the emote starts.
        var starting = false
    }

    private class Drop(
        val avatar: LobbyAvatar,
        val from: Vec3,
        val ticks: Int,
        val hop: Double,
    ) {
        var elapsed = 0
        /**
         * Stays -1 while falling; on landing it holds the remaining crouch ticks.
         */
        var squash = -1
    }

    private var seen: LobbyAvatar? = null
    private var visible = false
    /**
     * Avatar bounds in normalized device coordinates, x and y in -1..1 with y up, taken from the
     * latest sight call.
     */
    private var centerX = 0.0; private var halfWidth = 0.0
    private var bottom = 0.0; private var top = 0.0
    private var neckX = 0.0; private var neckY = 0.0
    private var perRight = 0.0; private var perUp = 0.0
    private var right = Vec3(1.0, 0.0, 0.0)
    private var eye = Vec3.ZERO
    private var cameraYaw = 0f
    private var held: Hold? = null
    private var drop: Drop? = null
    /**
     * Built once on first use. Either may be null, and then play does nothing.
     */
    private val dangling by lazy { emote(FLAIL) }
    private val still by lazy { emote(0.0) }

    private fun ready() = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /**
     * Coordinates are NDC points for the feet, head and one side of the body. bottom and top use
     * min/max, so an upside-down projection still gives a valid range.
     */
    fun sight(
        avatar: LobbyAvatar, feetX: Double, feetY: Double, headX: Double, headY: Double,
        sideX: Double, camera: Vec3, yaw: Float,
    ) {
        seen = avatar
        visible = true
        centerX = (feetX + headX) / 2.0
        halfWidth = abs(sideX - centerX)
        bottom = min(feetY, headY)
        top = maxOf(feetY, headY)
        eye = camera
        // Bounds keep updating for hit tests, but the neck point, scale, right vector and yaw stay
        // frozen during a hold or drop. This keeps the drag mapping steady while the avatar moves.
        if (held != null || drop != null) return
        val share = NECK / avatar.bbHeight
        neckX = feetX + (headX - feetX) * share
        neckY = feetY + (headY - feetY) * share
        // NDC units per block vertically, since the avatar spans bbHeight blocks from feet to
        // head.
        perUp = (headY - feetY) / avatar.bbHeight
        perRight = (sideX - centerX) / 0.4
        cameraYaw = yaw
        val yawRad = Math.toRadians(yaw.toDouble())
        // Horizontal unit vector that u is measured along; for yaw 0 it is (-1, 0, 0).
        right = Vec3(-cos(yawRad), 0.0, -sin(yawRad))
    }

    fun lose() {
        visible = false
    }

    /**
     * x and y are screen fractions with y down. For example, x = 0.75 and y = 0.25 map to NDC
     * (0.5, 0.5) before the box test.
     */
    fun touches(x: Double, y: Double): Boolean {
        if (!visible || seen == null || !ready()) return false
        val ndcX = x * 2 - 1
        val ndcY = 1 - y * 2
        return abs(ndcX - centerX) <= halfWidth && ndcY in bottom..top
    }

    fun grab(x: Double, y: Double): Boolean {
        val avatar = seen ?: return false
        if (held != null || !touches(x, y) || !usable(avatar)) return false
        // A near-zero scale would blow up the division in aim.
        if (abs(perRight) < MIN_SCALE || abs(perUp) < MIN_SCALE) return false
        val controller = controller(avatar)
        val hold = Hold(avatar, avatar.rest.pos, controller.clock)
        hold.neckX = neckX; hold.neckY = neckY
        hold.perRight = perRight; hold.perUp = perUp
        val at = avatar.position().subtract(hold.anchor)
        // Projects the avatar's current offset onto the right vector, so grabbing mid-drop starts
        // from where the avatar is.
        hold.u = at.x * right.x + at.z * right.z
        hold.v = at.y
        hold.bobU = hold.u
        // The bob starts hanging straight below with zero velocity, so the first swing is 0.
        hold.bobV = hold.v - ROD
        hold.lastBobU = hold.bobU
        hold.lastBobV = hold.bobV
        drop = null
        held = hold
        aim(hold, x, y)
        // Installed after play is set up; previousClock holds the old clock for release and
        // cancel.
        controller.clock = { clockMs(hold) }
        play(hold)
        return true
    }

    fun drag(x: Double, y: Double) {
        held?.let { aim(it, x, y) }
    }

    /**
     * Restores the clock before choosing the fall emote, so that emote runs on normal time.
     */
    fun release() {
        val hold = held ?: return
        held = null
        val avatar = hold.avatar
        val controller = controller(avatar)
        controller.clock = hold.previousClock
        if (Motion.reduced) {
            controller.stop()
        } else {
            val fall = LobbyEntrance.fallPose()
            if (fall != null) controller.play(fall) else controller.stop()
        }
        val from = avatar.position()
        val height = (from.y - hold.anchor.y).coerceAtLeast(0.0)
        // Free-fall time from the height above rest, in ticks, with a floor of 5. For example, h =
        // 2 gives sqrt(0.125)/0.05 ≈ 7.07, which rounds up to 8 ticks.
        val ticks = max(MIN_DROP_TICKS, ceil(sqrt(2.0 * height / DROP_GRAVITY) / TICK_SECONDS).toInt())
        // Only drops from below 0.35 blocks get an upward hop: h = 0.1 gives hop 0.25.
        drop = Drop(avatar, from, ticks, (HOP - height).coerceAtLeast(0.0))
    }

    /**
     * A hold takes priority and returns early. Either phase is cancelled if the passed avatar is
     * null, a different instance, or no longer usable.
     */
    fun tick(avatar: LobbyAvatar?) {
        held?.let {
            if (avatar == null || avatar !== it.avatar || !usable(avatar)) cancel() else step(it)
            return
        }
        drop?.let {
            if (avatar == null || avatar !== it.avatar || !usable(avatar)) cancel() else fall(it)
        }
    }

    fun cancel() {
        val hold = held
        val falling = drop
        held = null
        drop = null
        val avatar = hold?.avatar ?: falling?.avatar ?: return
        val controller = controller(avatar)
        if (hold != null) controller.clock = hold.previousClock
        // Stops the controller only when it plays the dangle or the fall emote, so other emotes
        // keep running.
        if (ours(controller.playing)) controller.stop()
        avatar.setPose(Pose.STANDING)
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val rest = avatar.rest
        avatar.place(rest.pos, rest.yaw)
        avatar.face(rest.yaw, 0f)
        // Sets the old position to the snapped one, so render interpolation does not blend from
        // the held or falling spot.
        avatar.setOldPosAndRot()
    }

    /**
     * Returns true only while this avatar is held or dropping. It then turns the head to face the
     * camera, 180° from the camera yaw.
     */
    fun steer(avatar: LobbyAvatar): Boolean {
        if (held?.avatar !== avatar && drop?.avatar !== avatar) return false
        val yaw = cameraYaw + TURN_AROUND
        val head = avatar.position().add(0.0, HEAD_HEIGHT, 0.0)
        val flat = sqrt((eye.x - head.x) * (eye.x - head.x) + (eye.z - head.z) * (eye.z - head.z))
        // Minecraft pitch is negative when looking up, hence the sign flip on the elevation angle.
        val pitch = -Math.toDegrees(atan2(eye.y - head.y, flat)).toFloat()
        avatar.gaze.aim(yaw, pitch, yaw, true)
        return true
    }

    fun reset() {
        cancel()
        seen = null
        visible = false
    }

    /**
     * Every condition must hold at grab time and on every tick, or tick cancels.
     */
    private fun usable(avatar: LobbyAvatar): Boolean =
        avatar.isLocal
            && avatar.arrival == LobbyAvatar.Arrival.LANDED
            && !avatar.dismissed
            && !avatar.spectral
            && !LobbyWardrobe.open
            && LobbyScene.showing()

    /**
     * Requires the avatar to implement PlayerEmotesAccess; otherwise the cast throws.
     */
    private fun controller(avatar: LobbyAvatar): EmoteController =
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`()

    /**
     * Example: neckX 0.1, perRight 0.2 and ndcX 0.5 give targetU 2.0. Lift stays between 0.45 and
     * 3.5 blocks, so the avatar never sinks below just above rest.
     */
    private fun aim(hold: Hold, x: Double, y: Double) {
        val ndcX = x * 2 - 1
        val ndcY = 1 - y * 2
        hold.targetU = ((ndcX - hold.neckX) / hold.perRight).coerceIn(-MAX_REACH, MAX_REACH)
        hold.targetV = (((ndcY - hold.neckY) / hold.perUp))
            .coerceIn(MIN_LIFT, MAX_LIFT)
    }

    private fun step(hold: Hold) {
        val reduced = Motion.reduced
        val fromU = hold.u
        val fromV = hold.v
        // Frame-rate-independent easing: 1 - e^-0.8 ≈ 0.55 of the remaining gap per tick. Reduced
        // motion snaps straight to the target.
        val follow = if (reduced) 1.0 else 1.0 - exp(-FOLLOW_RATE * TICK_SECONDS)
        hold.u += (hold.targetU - hold.u) * follow
        hold.v += (hold.targetV - hold.v) * follow
        hold.lastSwing = hold.swing
        hold.swing = if (reduced) 0.0 else swing(hold, fromU, fromV)
        // With reduced motion, both swing values are zeroed, so clockMs stays at the upright
        // midpoint.
        if (reduced) hold.lastSwing = 0.0
        hold.tickNanos = System.nanoTime()
        val avatar = hold.avatar
        val head = avatar.yHeadRot
        // yHeadRot is saved before place and written back after, so the head keeps its value
        // whatever place does.
        avatar.place(hold.anchor.add(right.x * hold.u, hold.v, right.z * hold.u), avatar.yBodyRot)
        avatar.yHeadRot = head
        avatar.setPose(Pose.STANDING)
        // Restarts the dangle when another emote took over or the reduced-motion setting switched
        // between still and dangling.
        if (controller(avatar).playing !== pose()) play(hold)
    }

    // Verlet pendulum: the body hangs on a rod below the dragged neck point.
    private fun swing(hold: Hold, fromU: Double, fromV: Double): Double {
        // Four substeps of 0.0125 s. keep = 1 - 0.8·0.0125 = 0.99 keeps 99% of the velocity each
        // substep.
        val dt = TICK_SECONDS / SUBSTEPS
        val keep = 1.0 - DAMPING * dt
        val limit = Math.toRadians(MAX_SWING)
        for (i in 1..SUBSTEPS) {
            val share = i.toDouble() / SUBSTEPS
            // The pivot moves in steps along this tick's path from the old offset to the new one,
            // so a fast drag swings the bob smoothly.
            val pivotU = Mth.lerp(share, fromU, hold.u)
            val pivotV = Mth.lerp(share, fromV, hold.v)
            val nextU = hold.bobU + (hold.bobU - hold.lastBobU) * keep
            val nextV = hold.bobV + (hold.bobV - hold.lastBobV) * keep - GRAVITY * dt * dt
            hold.lastBobU = hold.bobU
            hold.lastBobV = hold.bobV
            // The rod constraint places the bob ROD from the pivot at the integrated angle, capped
            // at ±70°.
            val angle = atan2(nextU - pivotU, pivotV - nextV).coerceIn(-limit, limit)
            hold.bobU = pivotU + sin(angle) * ROD
            hold.bobV = pivotV - cos(angle) * ROD
        }
        // Degrees of the bob away from straight below the final pivot; 0 means hanging still.
        return Math.toDegrees(atan2(hold.bobU - hold.u, hold.v - hold.bobV))
    }

    /**
     * Each tick moves the avatar along the arc until progress reaches 1. After that, only the
     * squash countdown runs.
     */
    private fun fall(drop: Drop) {
        val avatar = drop.avatar
        if (drop.squash >= 0) {
            drop.squash--
            if (drop.squash <= 0) {
                avatar.setPose(Pose.STANDING)
                this.drop = null
            }
            return
        }
        drop.elapsed++
        val progress = (drop.elapsed.toDouble() / drop.ticks).coerceAtMost(1.0)
        val rest = avatar.rest.pos
        // Horizontal motion eases in and out, while the vertical lerp uses progress² so it speeds
        // up like a fall.
        val slide = Easing.smoothstep(progress)
        // The hop term peaks at progress 0.5 at exactly hop blocks, since 4·0.5·0.5 = 1.
        val y = Mth.lerp(progress * progress, drop.from.y, rest.y) +
            drop.hop * HOP_ARC * progress * (1.0 - progress)
        val head = avatar.yHeadRot
        avatar.place(
            Vec3(Mth.lerp(slide, drop.from.x, rest.x), y, Mth.lerp(slide, drop.from.z, rest.z)),
            avatar.yBodyRot,
        )
        avatar.yHeadRot = head
        if (progress < 1.0) return
        controller(avatar).stop()
        avatar.setPose(Pose.CROUCHING)
        // The crouch lasts from landing until squash counts down to 0, six ticks later.
        drop.squash = SQUASH_TICKS
    }

    /**
     * starting is set around play so clockMs returns 0 while the controller begins the emote.
     */
    private fun play(hold: Hold) {
        // Without the plusrenderer natives no dangle emote loads, and the hold plays nothing.
        val pose = pose() ?: return
        val controller = controller(hold.avatar)
        hold.starting = true
        controller.play(pose)
        hold.starting = false
    }

    private fun pose() = if (Motion.reduced) still else dangling

    /**
     * Matches the dangle by id and the fall pose by identity.
     */
    private fun ours(emote: Emote?) = emote != null && (emote.id == DANGLE_ID || emote === LobbyEntrance.fallPose())

    // Maps the current swing angle onto the root keyframe timeline of the dangle animation.
    private fun clockMs(hold: Hold): Long {
        if (hold.starting) return 0L
        // Fraction of the current tick already elapsed, clamped to 0..1.
        val partial = ((System.nanoTime() - hold.tickNanos) / NANOS / TICK_SECONDS).coerceIn(0.0, 1.0)
        val roll = -Mth.lerp(partial, hold.lastSwing, hold.swing).coerceIn(-MAX_SWING, MAX_SWING)
        // Root keyframes run from -70° at 500 ms to +70° at 7500 ms, so each degree of roll is 50
        // ms. For example, roll 0 gives (10 + 70)·50 = 4000 ms, the upright midpoint.
        return ((BASE_TICKS + MAX_SWING + roll) * 50.0).toLong()
    }

    /**
     * Builds a Bedrock-format animation whose root rolls across the full swing range. Arm and leg
     * sine motion is scaled by flail, so flail 0 leaves the limbs fixed at their base angles.
     */
    private fun emote(flail: Double): Emote? {
        val start = 0.5
        val end = 7.5
        val arm = ARM_SWING * flail
        val spread = ARM_SPREAD * flail
        val kick = LEG_KICK * flail
        val json = """
            {
              "format_version": "1.8.0",
              "animations": {
                "animation.lobby.dangle": {
                  "loop": "hold_on_last_frame",
                  "animation_length": $end,
                  "bones": {
                    "root": {"rotation": {"$start": [0, 0, -$MAX_SWING], "$end": [0, 0, $MAX_SWING]}},
                    "rightArm": {"rotation": ["-25 + math.sin(q.life_time * 830) * $arm", 0, "60 + math.sin(q.life_time * 610) * $spread"]},
                    "leftArm": {"rotation": ["-25 - math.sin(q.life_time * 830) * $arm", 0, "-60 - math.sin(q.life_time * 610) * $spread"]},
                    "rightLeg": {"rotation": ["math.sin(q.life_time * 1000) * $kick", 0, 5]},
                    "leftLeg": {"rotation": ["-math.sin(q.life_time * 1000) * $kick", 0, -5]}
                  }
                }
              }
            }
        """.trimIndent()
        // Returns null if the bundle has no entry under that animation name.
        return EmoteBundles.fromAnimations(json) { DANGLE_ID }["animation.lobby.dangle"]
    }
}
