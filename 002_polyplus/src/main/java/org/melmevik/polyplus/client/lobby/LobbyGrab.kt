package org.melmevik.polyplus.client.lobby

import java.io.ByteArrayInputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimationParser
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.utils.Easing

/**
 * Lets the player pick up the local lobby avatar with the cursor, swing it on a pendulum and
 * drop it back down.
 */
object LobbyGrab {
    private const val NANOS = 1_000_000_000.0
    private const val TICK_SECONDS = 0.05

    // --- the spring ---------------------------------------------------------------------------
    // A pendulum in the aim plane: the attachment point follows the cursor, gravity pulls the
    // bob below it.
    private const val NECK = 1.4 // neck height above the feet, world units
    private const val ROD = 0.85 // pendulum length, world units
    private const val GRAVITY = 30.0 // world units/s²
    private const val DAMPING = 0.8 // per second
    private const val SUBSTEPS = 4 // Verlet substeps per tick
    private const val MAX_SWING = 70.0 // degrees
    private const val FOLLOW_RATE = 16.0 // per second
    private const val MAX_REACH = 10.0 // world units from the rest spot

    // Bounds for how high above its anchor the avatar can be lifted.
    private const val MIN_LIFT = 0.45
    private const val MAX_LIFT = 3.5

    private const val MIN_SCALE = 0.0001

    // --- the drop -----------------------------------------------------------------------------
    private const val DROP_GRAVITY = 32.0 // world units/s²
    private const val MIN_DROP_TICKS = 5
    private const val HOP = 0.35
    private const val SQUASH_TICKS = 6 // ticks spent crouched after landing
    private const val DAZE_TICKS = 14 // extra ticks before walking home

    private const val HOP_PACE = 0.3 // world units per tick

    // A release farther than this from the rest spot drops to the ground and walks home.
    private const val NEAR_HOME = 1.5

    private const val HEAD_HEIGHT = 1.6
    private const val TURN_AROUND = 180f

    private const val BASE_TICKS = 10.0

    // --- the dangle animation -----------------------------------------------------------------
    private const val FLAIL = 1.0
    private const val ARM_SWING = 30.0
    private const val ARM_SPREAD = 18.0
    private const val LEG_KICK = 32.0

    // Height of the hop arc over a drop.
    private const val HOP_ARC = 4.0

    private val DANGLE_ID = Identifier.fromNamespaceAndPath("polyplus", "lobby/dangle")

    private var seen: LobbyAvatar? = null

    private var visible = false

    // The avatar's last projected bounds, in ndc.
    private var centerX = 0.0
    private var halfWidth = 0.0

    private var bottom = 0.0
    private var top = 0.0

    private var neckX = 0.0
    private var neckY = 0.0

    // ndc change per world unit at the neck.
    private var perRight = 0.0
    private var perUp = 0.0

    // The camera's right axis in the world, from its yaw.
    private var right: Vec3 = Vec3(1.0, 0.0, 0.0)

    private var eye: Vec3 = Vec3(0.0, 0.0, 0.0)
    private var cameraYaw = 0f
    private var held: Hold? = null
    private var drop: Drop? = null

    // The avatar currently walking back to its rest spot after a drop.
    private var strolling: LobbyAvatar? = null
    private var level: ClientLevel? = null

    private class Hold(
        val avatar: LobbyAvatar,
        val anchor: Vec3,
        val previousClock: (() -> Long)?,
    ) {
        var neckX = 0.0
        var neckY = 0.0
        var perRight = 1.0
        var perUp = 1.0

        // u is the offset along the camera's right axis, v the lift, both in world units.
        var u = 0.0
        var v = 0.0

        // Where the cursor wants the neck to be.
        var targetU = 0.0
        var targetV = MIN_LIFT
        var bobU = 0.0
        var bobV = -ROD
        var lastBobU = 0.0
        var lastBobV = -ROD
        var swing = 0.0
        var lastSwing = 0.0
        var tickNanos = System.nanoTime()

        // While set, clockMs reads zero so a freshly played emote starts at its beginning.
        var starting = false
    }

    private class Drop(
        val avatar: LobbyAvatar,
        val from: Vec3,
        val to: Vec3,
        val ticks: Int,
        val hop: Double,
        // Walks home after landing.
        val home: Boolean,
    ) {
        var elapsed = 0

        // Ticks since landing; -1 while still falling.
        var after = -1
    }

    private fun ready(): Boolean = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /**
     * Records where the avatar was projected on screen this frame, in ndc, along with the camera
     * position and yaw.
     */
    fun sight(
        avatar: LobbyAvatar,
        feetX: Double,
        feetY: Double,
        headX: Double,
        headY: Double,
        sideX: Double,
        camera: Vec3,
        yaw: Float,
    ) {
        seen = avatar
        visible = true
        val cx = (feetX + headX) / 2.0
        centerX = cx
        halfWidth = abs(sideX - cx)
        bottom = min(feetY, headY)
        top = max(feetY, headY)
        eye = camera
        if (held != null) {
            // While held, keep the neck mapping captured at grab time.
            return
        }
        // Fraction of the way from feet to head where the neck sits. With a 1.8 bbHeight that is
        // 1.4 / 1.8 ≈ 0.78.
        val share = NECK / avatar.bbHeight
        neckX = feetX + (headX - feetX) * share
        neckY = feetY + (headY - feetY) * share
        perUp = (headY - feetY) / avatar.bbHeight
        // The 0.4 divisor takes sideX as projected 0.4 world units off the centre line, giving ndc
        // per world unit sideways.
        perRight = (sideX - cx) / 0.4
        cameraYaw = yaw
        val r = Math.toRadians(yaw.toDouble())
        // With yaw 0 this gives (-1, 0, 0).
        right = Vec3(-cos(r), 0.0, -sin(r))
    }

    fun lose() {
        visible = false
    }

    /** Whether the cursor, in screen fractions, is over the avatar. */
    fun touches(
        x: Double,
        y: Double,
    ): Boolean {
        if (!visible || seen == null || !ready()) return false
        val nx = x * 2.0 - 1.0
        // Screen y grows downward and ndc y grows upward, hence the flip. A y of 0.25 becomes 0.5.
        val ny = 1.0 - y * 2.0
        return abs(nx - centerX) <= halfWidth && ny >= bottom && ny <= top
    }

    /** Picks up the avatar under the cursor; returns whether the grab started. */
    fun grab(
        x: Double,
        y: Double,
    ): Boolean {
        val avatar = seen ?: return false
        if (held != null || !visible || !ready() || !usable(avatar)) return false
        // aim() divides by both scales, so near-zero values refuse the grab.
        if (abs(perRight) < MIN_SCALE || abs(perUp) < MIN_SCALE) return false
        // An avatar still on its way home is stopped where it is.
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) avatar.halt()
        strolling = null
        val controller = controller(avatar)
        val hold = Hold(avatar, avatar.position(), controller.clock)
        hold.neckX = neckX
        hold.neckY = neckY
        hold.perRight = perRight
        hold.perUp = perUp
        drop = null
        held = hold
        aim(hold, x, y)
        // The earlier clock lives in the Hold and is put back by release() and cancel().
        controller.clock = { clockMs(hold) }
        play(hold)
        return true
    }

    /** Moves the attachment point after the cursor; the spring itself runs in tick(). */
    fun drag(
        x: Double,
        y: Double,
    ) {
        held?.let { aim(it, x, y) }
    }

    /**
     * Lets go: restores the emote clock, plays the fall pose and drops the avatar either back to
     * its rest spot or, when carried away from it, to the ground below.
     */
    fun release() {
        val hold = held ?: return
        // Cleared first so tick() no longer steps the spring for this hold.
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
        val rest = avatar.rest.pos
        // Squared horizontal distance against 1.5² = 2.25. Height is ignored.
        val away = (from.x - rest.x) * (from.x - rest.x) + (from.z - rest.z) * (from.z - rest.z) > NEAR_HOME * NEAR_HOME
        // With no level, or no ground found, the drop goes back to the rest spot.
        val ground = if (away) level?.let { LobbyEntrance.landing(it, from) } else null
        drop =
            if (ground == null) {
                dropping(avatar, from, rest, false)
            } else {
                dropping(avatar, from, Vec3(from.x, ground, from.z), true)
            }
    }

    /** Whether the avatar is walking home after a drop. */
    fun homeward(avatar: LobbyAvatar): Boolean = strolling === avatar

    /** Whether the avatar is held, dropping or walking home. */
    fun handling(avatar: LobbyAvatar): Boolean = held?.avatar === avatar || drop?.avatar === avatar || strolling === avatar

    fun tick(
        level: ClientLevel,
        avatar: LobbyAvatar?,
    ) {
        this.level = level
        // The walk home is forgotten once the avatar changes or stops arriving. Opening the
        // wardrobe ends the walk at once.
        strolling?.let { s -> if (s !== avatar || s.arrival != LobbyAvatar.Arrival.ARRIVING) strolling = null else if (LobbyWardrobe.open) { strolling = null; s.arriveNow() } }
        held?.let { hold ->
            if (avatar !== hold.avatar || !usable(avatar)) cancel() else step(hold)
            // While held, no drop is advanced in the same tick.
            return
        }
        drop?.let { falling ->
            if (avatar !== falling.avatar || !usable(avatar)) cancel() else fall(falling)
        }
    }

    /** Abandons any grab or drop and puts the avatar back in its resting state. */
    fun cancel() {
        val hold = held
        val falling = drop
        held = null
        drop = null
        val avatar = hold?.avatar ?: falling?.avatar ?: return
        val controller = controller(avatar)
        if (hold != null) controller.clock = hold.previousClock
        // Only the dangle or fall pose is stopped. Any other emote keeps playing.
        if (controller.playbackSnapshot()?.emote.let(::ours)) controller.stop()
        // Undo a crouch left by the landing.
        avatar.pose = Pose.STANDING
        // An avatar mid-arrival keeps its position and is not snapped to rest.
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val rest = avatar.rest
        avatar.place(rest.pos, rest.yaw)
        avatar.face(rest.yaw, 0f)
        // Clears the previous position so the frame does not interpolate from where it was held.
        avatar.setOldPosAndRot()
    }

    /**
     * Turns a held or dropping avatar to face the camera. Returns false for any other avatar.
     */
    fun steer(avatar: LobbyAvatar): Boolean {
        if (held?.avatar !== avatar && drop?.avatar !== avatar) return false
        // Facing the camera means the camera's yaw turned half a turn.
        val yaw = cameraYaw + TURN_AROUND
        val head = avatar.position().add(0.0, HEAD_HEIGHT, 0.0)
        val flat = sqrt((eye.x - head.x) * (eye.x - head.x) + (eye.z - head.z) * (eye.z - head.z))
        // Minecraft pitch is negative looking up, so an eye above the head gives a negative pitch.
        val pitch = -Math.toDegrees(atan2(eye.y - head.y, flat)).toFloat()
        avatar.gaze.aim(yaw, pitch, yaw, true)
        return true
    }

    fun reset() {
        cancel()
        strolling = null
        level = null
        seen = null
        visible = false
    }

    private fun usable(avatar: LobbyAvatar): Boolean =
        avatar.isLocal && (avatar.arrival == LobbyAvatar.Arrival.LANDED || strolling === avatar) && !avatar.dismissed &&
            !avatar.spectral && !LobbyWardrobe.open && LobbyScene.showing()

    private fun controller(avatar: LobbyAvatar): EmoteController = (avatar as PlayerEmotesAccess).`polyplus$emoteController`()

    /** Converts the cursor to a target offset from the anchor, clamped to the reach and lift bounds. */
    private fun aim(
        hold: Hold,
        x: Double,
        y: Double,
    ) {
        val nx = x * 2.0 - 1.0
        val ny = 1.0 - y * 2.0
        val rest = hold.avatar.rest.pos
        // How far the anchor already sits from the rest spot along the right axis.
        val shift = (hold.anchor.x - rest.x) * right.x + (hold.anchor.z - rest.z) * right.z
        hold.targetU = ((nx - hold.neckX) / hold.perRight).coerceIn(-MAX_REACH - shift, MAX_REACH - shift)
        hold.targetV = ((ny - hold.neckY) / hold.perUp).coerceIn(MIN_LIFT, MAX_LIFT)
    }

    private fun step(hold: Hold) {
        val reduced = Motion.reduced
        val fromU = hold.u
        val fromV = hold.v
        // 1 - e^-0.8 ≈ 0.55, so the neck closes about 55% of the gap to the target each tick.
        // Under reduced motion it snaps to the target.
        val follow = if (reduced) 1.0 else 1.0 - exp(-DAMPING)
        hold.u += (hold.targetU - hold.u) * follow
        hold.v += (hold.targetV - hold.v) * follow
        hold.lastSwing = hold.swing
        hold.swing = if (reduced) 0.0 else swing(hold, fromU, fromV)
        if (reduced) hold.lastSwing = 0.0
        hold.tickNanos = System.nanoTime()
        val avatar = hold.avatar
        // Placing the avatar would reset its head rotation; keep it.
        val head = avatar.yHeadRot
        val pos = avatar.rest.pos
        val vec = hold.anchor.add(right.x * hold.u, hold.v, right.z * hold.u)
        // within() clamps only the horizontal distance from rest. Height is left alone.
        avatar.place(within(pos, vec), avatar.yBodyRot)
        avatar.yHeadRot = head
        avatar.pose = Pose.STANDING
        // Replays when something else took over the controller, or when reduced motion toggled
        // between the still and dangling poses.
        if (controller(avatar).playbackSnapshot()?.emote !== pose()) play(hold)
    }

    private fun within(
        rest: Vec3,
        at: Vec3,
    ): Vec3 {
        val dx = at.x - rest.x
        val dz = at.z - rest.z
        val reach = sqrt(dx * dx + dz * dz)
        if (reach <= MAX_REACH) return at
        // A point 20 units away is pulled halfway back, to exactly 10.
        val share = MAX_REACH / reach
        return Vec3(rest.x + dx * share, at.y, rest.z + dz * share)
    }

    /**
     * Advances the pendulum by one tick in Verlet substeps, moving its pivot from the previous
     * to the current neck position. Returns the swing angle in degrees, 0 when hanging straight.
     */
    private fun swing(
        hold: Hold,
        fromU: Double,
        fromV: Double,
    ): Double {
        // The divisor matches SUBSTEPS, so four substeps of 0.0125 s cover one 0.05 s tick.
        val dt = TICK_SECONDS / 4.0
        // 1 - 0.8 * 0.0125 = 0.99, the share of the bob's velocity kept each substep.
        val keep = 1.0 - DAMPING * dt
        val limit = Math.toRadians(MAX_SWING)
        for (i in 1..SUBSTEPS) {
            val share = i.toDouble() / SUBSTEPS
            val pivotU = Mth.lerp(share, fromU, hold.u)
            val pivotV = Mth.lerp(share, fromV, hold.v)
            val nextU = hold.bobU + (hold.bobU - hold.lastBobU) * keep
            // Gravity adds 30 * 0.0125² ≈ 0.0047 world units of drop per substep.
            val nextV = hold.bobV + (hold.bobV - hold.lastBobV) * keep - GRAVITY * dt * dt
            hold.lastBobU = hold.bobU
            hold.lastBobV = hold.bobV
            // Keep the rod at its length and within the swing limit.
            val angle = atan2(nextU - pivotU, pivotV - nextV).coerceIn(-limit, limit)
            hold.bobU = pivotU + sin(angle) * ROD
            hold.bobV = pivotV - cos(angle) * ROD
        }
        // Measured at the current neck from straight down, positive when the bob lies toward +u.
        return Math.toDegrees(atan2(hold.bobU - hold.u, hold.v - hold.bobV))
    }

    private fun dropping(
        avatar: LobbyAvatar,
        from: Vec3,
        to: Vec3,
        home: Boolean,
    ): Drop {
        val height = (from.y - to.y).coerceAtLeast(0.0)
        // Free-fall time in whole ticks. A 2-unit drop gives sqrt(4 / 32) ≈ 0.354 s, which rounds
        // up to 8 ticks. A 3-unit horizontal move gives 10 ticks at 0.3 per tick. The longer of
        // the two wins, and never less than 5.
        val falling = ceil(sqrt(2.0 * height / DROP_GRAVITY) / TICK_SECONDS).toInt()
        val hopping =
            ceil(
                sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z)) / HOP_PACE,
            ).toInt()
        // Only drops of less than 0.35 get an arc. A 0.1 drop gets hop 0.25.
        return Drop(avatar, from, to, max(MIN_DROP_TICKS, max(falling, hopping)), (HOP - height).coerceAtLeast(0.0), home)
    }

    private fun fall(falling: Drop) {
        val avatar = falling.avatar
        if (falling.after >= 0) {
            falling.after += 1
            if (falling.after == SQUASH_TICKS) avatar.pose = Pose.STANDING
            // A home drop waits 6 + 14 = 20 ticks after landing before walking. Any other drop
            // ends after 6.
            if (falling.after < if (falling.home) SQUASH_TICKS + DAZE_TICKS else SQUASH_TICKS) return
            drop = null
            if (falling.home) walkHome(avatar)
            return
        }
        falling.elapsed += 1
        val progress = (falling.elapsed.toDouble() / falling.ticks).coerceAtMost(1.0)
        val rest = falling.to
        val slide = Easing.smoothstep(progress)
        // progress² makes the fall speed up. The arc term peaks at progress 0.5 with height hop *
        // 4 / 4 = hop, and it is 0 at both ends.
        val y = Mth.lerp(progress * progress, falling.from.y, rest.y) + falling.hop * HOP_ARC * progress * (1.0 - progress)
        val head = avatar.yHeadRot
        avatar.place(
            Vec3(
                Mth.lerp(slide, falling.from.x, rest.x),
                y,
                Mth.lerp(slide, falling.from.z, rest.z),
            ),
            avatar.yBodyRot,
        )
        avatar.yHeadRot = head
        if (progress < 1.0) return
        controller(avatar).stop()
        // Landed: crouch for a moment.
        avatar.pose = Pose.CROUCHING
        falling.after = 0
        // Only a home drop reports its fall height on landing.
        if (falling.home) level?.let { LobbyEntrance.land(it, rest, falling.from.y - rest.y) }
    }

    /** Starts the walk back to the rest spot, or hops there when no walk can be started. */
    private fun walkHome(avatar: LobbyAvatar) {
        if (LobbyScene.strollHome(avatar)) {
            strolling = avatar
            return
        }
        // This hop is built with home = false, so it ends without trying another walk.
        drop = dropping(avatar, avatar.position(), avatar.rest.pos, false)
    }

    private fun play(hold: Hold) {
        val controller = controller(hold.avatar)
        // play() may read the clock straight away. It must see zero until it returns, so the flag
        // is cleared only afterwards.
        hold.starting = true
        controller.play(pose())
        hold.starting = false
    }

    private fun pose(): Emote = if (Motion.reduced) still else dangling

    /**
     * The fall pose is matched by identity, the dangle by id, so both the still and dangling
     * variants count.
     */
    private fun ours(emote: Emote?): Boolean = emote != null && (emote.id == DANGLE_ID || emote === LobbyEntrance.fallPose())

    /**
     * The emote clock while held: the swing angle, interpolated between ticks, mapped onto the
     * dangle animation's timeline so its root roll follows the pendulum.
     */
    private fun clockMs(hold: Hold): Long {
        if (hold.starting) return 0L
        // Fraction of a tick since the last step, clamped so a late frame never extrapolates past
        // the newest swing.
        val partial = ((System.nanoTime() - hold.tickNanos) / NANOS / TICK_SECONDS).coerceIn(0.0, 1.0)
        // The clamp keeps the clock between 500 ms and 7500 ms, inside the keyframed span. The
        // sign flip makes the root roll opposite to the bob's offset.
        val roll = -Mth.lerp(partial, hold.lastSwing, hold.swing).coerceIn(-MAX_SWING, MAX_SWING)
        // Maps the roll onto the root keyframes, which run from -70° at 0.5 s to 70° at 7.5 s, so
        // 20° per second or 50 ms per degree. A roll of 0 gives 80 * 50 = 4000 ms, the midpoint. A
        // swing of 30° gives roll -30 and 2500 ms, where the keyframes also read -30°.
        return ((80.0 + roll) * 50f).toLong()
    }

    // --- emotes -------------------------------------------------------------------------------

    private val dangling by lazy { emote(FLAIL) }
    private val still by lazy { emote(0.0) }

    // Builds the dangle animation: the root rolls across the timeline, the limbs flail by the
    // given amount.
    private fun emote(flail: Double): Emote {
        // These times must stay in step with the 80.0 offset and the 50 ms per degree in clockMs.
        val start = 0.5
        val end = 7.5
        val arm = ARM_SWING * flail
        val spread = ARM_SPREAD * flail
        val kick = LEG_KICK * flail
        val json =
            """
            {
              "format_version": "1.8.0",
              "animations": {
                "animation.lobby.dangle": {
                  "loop": "hold_on_last_frame",
                  "animation_length": $end,
                  "bones": {
                    "root": {"rotation": {"$start": [0, 0, -70.0], "$end": [0, 0, 70.0]}},
                    "rightArm": {"rotation": ["-25 + math.sin(q.life_time * 830) * $arm", 0, "60 + math.sin(q.life_time * 610) * $spread"]},
                    "leftArm": {"rotation": ["-25 - math.sin(q.life_time * 830) * $arm", 0, "-60 - math.sin(q.life_time * 610) * $spread"]},
                    "rightLeg": {"rotation": ["math.sin(q.life_time * 1000) * $kick", 0, 5]},
                    "leftLeg": {"rotation": ["-math.sin(q.life_time * 1000) * $kick", 0, -5]}
                  }
                }
              }
            }
        """.trimIndent()
        val file = ByteArrayInputStream(json.toByteArray(Charsets.UTF_8)).use { BedrockAnimationParser.parseStream(it) }
        val anims = file.animations.getValue("animation.lobby.dangle")
        return Emote(DANGLE_ID, anims)
    }
}
