/*
 * Lets the lobby's local avatar be picked up with the mouse, dangled from a simulated arm and
 * dropped back down. Every frame, sight() records where the avatar is drawn in clip space and how
 * the camera faces. touches() and grab() test presses against that box, grab() starts a Hold,
 * drag() re-aims it, and tick() advances either the held body or its Drop once per tick. The
 * fields held, drop and strolling are the shared state, and held and drop are never set together.
 * A drop that lands away from the spot ends by handing the body to strolling for its walk home,
 * while steer() and lean() run per frame to turn the head toward the camera and blend the swing
 * roll into the dangling clip.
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
import kotlin.random.Random
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3532
import net.minecraft.class_4050
import net.minecraft.class_638
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteBundles
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.utils.Easing

/**
 * Grab and drag the lobby's animated avatar
 */
object LobbyGrab {
    /** Number of nanoseconds in a second. */
    private const val NANOS = 1e9

    /** Seconds in one world tick. */
    private const val TICK_SECONDS = 0.05

    /** Height of the held neck above the feet, in blocks. */
    private const val NECK = 1.4

    /** Length of the rod from the held point down to the swinging bob, in blocks. */
    private const val ROD = 0.85

    /** Gravity acceleration used by the swing simulation. */
    private const val GRAVITY = 30.0

    /** Velocity the swinging bob loses per second, because a perfect pendulum would never stop swinging. */
    private const val DAMPING = 0.8

    /** Simulation passes every tick, so the arm models faster than the frame rate. */
    private const val SUBSTEPS = 4

    /** The furthest the arm may swing from straight down, in degrees. */
    private const val MAX_SWING = 70.0

    /** How quickly the body slides under the hands while dangling. */
    private const val FOLLOW_RATE = 16.0

    /** How far from its spot the body may be carried horizontally, in blocks. */
    private const val MAX_REACH = 10.0

    /** Lowest the body may be held above where it was taken, in blocks. */
    private const val MIN_LIFT = 0.45

    /** Highest the body may be held above where it was taken, in blocks. */
    private const val MAX_LIFT = 3.5

    /** Smallest on-screen scale at which a grab is still attempted. */
    private const val MIN_SCALE = 1e-4

    /** World units a dropped companion falls per square second. */
    private const val DROP_GRAVITY = 32.0

    /** Shortest drop, however little it is dropped from. */
    private const val MIN_DROP_TICKS = 5

    /** Vertical bounce at the middle of a drop that travels sideways. */
    private const val HOP = 0.35

    /** Ticks the impact pose is held once a dropped companion reaches its spot. */
    private const val SQUASH_TICKS = 6

    /** Ticks after the impact a companion stands still before walking home. */
    private const val DAZE_TICKS = 14

    /** Horizontal world units a fallen companion crosses per tick. */
    private const val HOP_PACE = 0.3

    /**
     * Furthest from its spot a released companion may be and still be dropped straight onto it.
     *
     * Anything farther lands on the ground below and walks back afterwards.
     */
    private const val NEAR_HOME = 1.5

    /** Eye height above an avatar's feet. */
    private const val HEAD_HEIGHT = 1.6

    /** Half a turn in degrees, the depth flip between the camera and a companion's facing. */
    private const val TURN_AROUND = 180f

    /** Length of the dangling clip's loop, in seconds. */
    private const val LOOP_SECONDS = 1.0

    /** Variant query carrying the body roll onto the clip's root bone for the swing. */
    private const val SWING_QUERY = "lobby_swing"

    /** Flail size of the dangling clip at full motion. */
    private const val FLAIL = 1.0

    /** The flail size under reduced motion, still alive and no longer wild. */
    private const val CALM_FLAIL = 0.35

    /** The arm-swing size under reduced motion, kept with the flail rather than frozen. */
    private const val CALM_SWING = 0.35

    /** Biggest up-and-down swing of the dangling arms, in degrees, before a flail size scales it. */
    private const val ARM_SWING = 30.0

    /** Sideways kick of the dangling arms, in degrees, before a flail size scales it. */
    private const val ARM_SPREAD = 18.0

    /** Back-and-forth kick of the dangling legs, in degrees, before a flail size scales it. */
    private const val LEG_KICK = 32.0

    /** Scale of the hop's parabola, so a hop peaks at its full height mid-drop. */
    private const val HOP_ARC = 4.0

    /** Share of released avatars that plant their face on landing. */
    private const val FACEPLANT_CHANCE = 0.1

    /** Share of released avatars that freeze stiff for a beat. */
    private const val STICK_CHANCE = 0.1

    /** Id the dangling clip is played as. */
    private val DANGLE_ID = class_2960.method_60655("polyplus", "lobby/dangle")

    /**
     * The lobby pack's landing one-shots, keyed by their clip name.
     *
     * Each is played under an id in the lobby namespace named after the last part of its clip name.
     */
    private val landings: Map<String, Emote> by lazy {
        // If the resource is absent the map stays empty, so landing() always returns null and
        // every fall ends in the crouched squash instead of a clip.
        val source = LobbyGrab::class.java.getResourceAsStream("/assets/polyplus/lobby/landing.animation.json")?.use {
            it.readBytes().toString(Charsets.UTF_8)
        } ?: return@lazy emptyMap()
        EmoteBundles.fromAnimations(source) {
            // Only the last dot-separated segment is kept, so a clip named
            // "animation.lobby.faceplant" plays under the id lobby/faceplant.
            class_2960.method_60655("polyplus", "lobby/${it.substringAfterLast('.')}")
        }
    }

    /** The avatar last drawn. */
    private var seen: LobbyAvatar? = null
    /**
     * Set by sight and cleared by lose; touches and grab refuse while it is false, so the box from
     * a frame where the avatar was off screen is never hit.
     */
    private var visible = false

    /** Where the avatar sits in the camera plane, in clip space. */
    private var centerX = 0.0

    /** Clip-space half-width of the body's box. */
    private var halfWidth = 0.0
    /**
     * The clip-space vertical range of the box, ordered with min and max in sight so the range
     * test works whichever of feet and head projects higher.
     */
    private var bottom = 0.0
    private var top = 0.0

    /** Where the bone the hands hold sits in the camera plane. */
    private var neckX = 0.0
    /**
     * Updated only while nothing is held; a grab copies it into its Hold.
     */
    private var neckY = 0.0

    /** Clip-space reach of one block, horizontally and vertically. */
    private var perRight = 0.0
    /**
     * Used as divisors in aim to turn clip-space offsets into blocks, which is why grab refuses
     * scales below MIN_SCALE.
     */
    private var perUp = 0.0

    /** The screen's right in the world, from the camera's yaw. */
    private var right = class_243(1.0, 0.0, 0.0)

    /** The eye the avatar is drawn from, copied so a grab can steer on its own. */
    private var eye = class_243(0.0, 0.0, 0.0)

    /** The facing the avatar is drawn with, degrees around Y. */
    private var cameraYaw = 0f
    /**
     * The grab in progress, or null; cleared before drop is set in release, and grab clears drop,
     * so the two never coexist.
     */
    private var held: Hold? = null
    /**
     * The fall in progress, kept through the wait after impact until fall or cancel clears it.
     */
    private var drop: Drop? = null

    /** A companion walking back to its spot, which a grab may take over. */
    private var strolling: LobbyAvatar? = null

    /**
     * The world from the latest tick, used by release to find the ground and by fall to report the
     * impact; while it is null a far release drops straight onto the spot.
     */
    private var level: class_638? = null

    /**
     * Built once on first use; null when the generated bundle yields no clip under that name, and
     * play then does nothing.
     */
    private val dangling: Emote? by lazy { emote(FLAIL) }

    /**
     * pose() picks between this and dangling on every call, so changing reduced motion mid-grab
     * swaps the clip on the next step.
     */
    private val calm: Emote? by lazy { emote(CALM_FLAIL) }

    /** One grab, with the arm's simulated angle carried between frames. */
    private class Hold(val avatar: LobbyAvatar, val anchor: class_243) {
        /** Where the held bone was on screen. */
        var neckX = 0.0
        /**
         * A snapshot of the neck position at grab time; sight stops updating its own copies while
         * anything is held, so the drag plane stays where the grab began.
         */
        var neckY = 0.0

        /** Clip-space reach of one block around it. */
        var perRight = 1.0
        /**
         * Placeholders only; grab overwrites both with the values from the latest sight.
         */
        var perUp = 1.0

        /** Where the bone is and where the grab wants it, in blocks along the stem. */
        var u = 0.0
        /**
         * The current offset from the anchor, u along the screen's right and v straight up, in
         * blocks.
         */
        var v = 0.0
        var targetU = 0.0
        /**
         * Starts at the value of MIN_LIFT, though grab calls aim immediately and replaces it.
         */
        var targetV = 0.45

        /** The arm's bob, base at the stem and swinging freely below. */
        var bobU = 0.0
        /**
         * The bob starts one rod length directly below the stem base at the anchor, so the first
         * swing angle is zero.
         */
        var bobV = -ROD

        /** The simulated frame before, for the bob's inertia. */
        var lastBobU = 0.0
        /**
         * Equal to the current bob, so the Verlet step in swing starts with no velocity.
         */
        var lastBobV = -ROD

        /** The body's roll at the latest two simulated frames, swung between on screen. */
        var swing = 0.0
        /**
         * step shifts swing into lastSwing before computing the new roll, so lean always has the
         * two latest ticks to blend.
         */
        var lastSwing = 0.0

        /** When the latest frame was simulated, read back as fractional ticks. */
        var tickNanos = System.nanoTime()
    }

    /**
     * One held avatar falling once released.
     *
     * [after] stays -1 while the body is in the air and counts the ticks since the impact once it lands.
     */
    private class Drop(val avatar: LobbyAvatar, val from: class_243, val to: class_243, val ticks: Int, val hop: Double, val home: Boolean) {
        /**
         * Ticks spent in the air; divided by ticks in fall to give progress from 0 to 1.
         */
        var elapsed = 0
        var after = -1

        /** The clip held on impact, so the finish can tell whose pose is still on. */
        var landing: Emote? = null
    }

    /** Nothing is grabbed while the intro is running. */
    private fun ready(): Boolean = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /** Mirrors where the avatar is drawn. */
    fun sight(
        avatar: LobbyAvatar,
        feetX: Double,
        feetY: Double,
        headX: Double,
        headY: Double,
        sideX: Double,
        camera: class_243,
        yaw: Float,
    ) {
        seen = avatar
        visible = true
        // The middle of the feet and head points in clip space; halfWidth is then the side point's
        // horizontal distance from it.
        centerX = (feetX + headX) / 2.0
        halfWidth = abs(sideX - centerX)
        bottom = min(feetY, headY)
        top = max(feetY, headY)
        // The eye keeps updating even while held, so steer keeps the head turned toward a moving
        // camera.
        eye = camera
        // While held, neck, scale, right and cameraYaw are frozen at their grab-time values, so
        // the body's own movement on screen does not shift the frame aim works in.
        if (held != null) return
        // Treats method_17682() as the body's height in blocks; a height of 1.8 gives a share of
        // about 0.78, so the neck sits 78% of the way from feet to head on screen.
        val share = NECK / avatar.method_17682()
        neckX = feetX + (headX - feetX) * share
        neckY = feetY + (headY - feetY) * share
        perUp = (headY - feetY) / avatar.method_17682()
        // Treats the side point as 0.4 blocks to the right of the centre to get the clip-space
        // width of one block.
        perRight = (sideX - centerX) / 0.4
        cameraYaw = yaw
        val rad = Math.toRadians(yaw.toDouble())
        // At yaw 0 this gives (-1, 0, 0) and at yaw 90 it gives (0, 0, -1); only the horizontal
        // components are used, so sideways drags never change height.
        right = class_243(-cos(rad), 0.0, -sin(rad))
    }

    /** The avatar left the screen. */
    fun lose() {
        // Only hides the avatar from hit tests; a grab or drop already under way carries on.
        visible = false
    }

    /** Whether a press at game fraction ([x], [y]) lands on the avatar. */
    fun touches(x: Double, y: Double): Boolean {
        if (!visible || seen == null || !ready()) return false
        val cx = x * 2.0 - 1.0
        // The game fraction grows downward, so y is flipped as well as rescaled; a press at (0.75,
        // 0.25) becomes (0.5, 0.5).
        val cy = 1.0 - y * 2.0
        return abs(cx - centerX) <= halfWidth && cy in bottom..top
    }

    /** Take the body at game fraction ([x], [y]) if the hands can find it. */
    fun grab(x: Double, y: Double): Boolean {
        val avatar = seen ?: return false
        // A second grab is refused while one is held, as is a body that usable rules out.
        if (held != null || !visible || !ready() || !usable(avatar)) return false
        // A near-zero scale would make aim divide by almost nothing and throw the targets to their
        // clamps.
        if (abs(perRight) < MIN_SCALE || abs(perUp) < MIN_SCALE) return false
        // The walk or the clip is given up only once there is something to take.
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) avatar.halt()
        // Taking a body mid-walk ends the walk, so tick no longer tracks it.
        strolling = null
        // The anchor is the body's position at the moment of grab, and u and v are measured from
        // it.
        val hold = Hold(avatar, avatar.method_73189())
        hold.neckX = neckX
        hold.neckY = neckY
        hold.perRight = perRight
        hold.perUp = perUp
        // A body caught mid-fall loses its drop, so the grab alone moves it.
        drop = null
        held = hold
        aim(hold, x, y)
        // Aiming first means the very first step already has a real target.
        play(hold)
        return true
    }

    /** Swing the held body toward game fraction ([x], [y]). */
    fun drag(x: Double, y: Double) {
        // Ignored when nothing is held.
        held?.let { aim(it, x, y) }
    }

    /**
     * Let go, so the body falls from where the swing has taken it.
     *
     * A body released near its spot drops straight onto it; one farther away lands on the ground below and walks back afterwards.
     * Reduced motion keeps the held pose, straightened, instead of the fall pose.
     */
    fun release() {
        val hold = held ?: return
        held = null
        val avatar = hold.avatar
        val controller = controller(avatar)
        // Under reduced motion the dangling clip stays on with its roll zeroed so it hangs
        // straight; otherwise the entrance's fall pose is played, or the controller is stopped
        // when there is none.
        if (Motion.reduced) pose()?.scene?.query(SWING_QUERY, 0.0f) else {
            val freed = LobbyEntrance.fallPose()
            if (freed != null) controller.play(freed) else controller.stop()
        }
        val from = avatar.method_73189()
        val rest = avatar.rest.pos
        // Compares squared horizontal distance with NEAR_HOME squared; offsets of 1.2 and 1.0 give
        // 2.44, above 2.25, so that body counts as away.
        val away = (from.field_1352 - rest.field_1352) * (from.field_1352 - rest.field_1352) +
                (from.field_1350 - rest.field_1350) * (from.field_1350 - rest.field_1350) > NEAR_HOME * NEAR_HOME
        // The ground height is looked up only for a far release with a known world; a null answer
        // falls back to dropping onto the spot.
        val ground = if (away) level?.let { LobbyEntrance.landing(it, from) } else null
        drop = when {
            // Note the flag: the straight drop onto the spot passes home = false, and the drop
            // onto the ground passes home = true, which later triggers the walk back.
            ground == null -> dropping(avatar, from, rest, home = false)
            else -> dropping(avatar, from, class_243(from.field_1352, ground, from.field_1350), home = true)
        }
    }

    /** Whether the body is walking itself back and may be grabbed mid-step. */
    fun homeward(avatar: LobbyAvatar): Boolean = strolling === avatar

    /** Whether a grab, a fall or a walk home owns the body, and with it looking around. */
    fun handling(avatar: LobbyAvatar): Boolean = held?.avatar === avatar || drop?.avatar === avatar || strolling === avatar

    /** Moves the held body, or lets a dropped one fall, once per tick. */
    fun tick(level: class_638, avatar: LobbyAvatar?) {
        this.level = level
        // The walk is checked first, so a wardrobe opening or a changed avatar ends it even while
        // nothing is held or falling.
        val walker = strolling
        if (walker != null) {
            // A walk home is given up once the body changes or stops arriving, and cut short when the wardrobe opens.
            when {
                // The walk continues only for the same avatar while it is still ARRIVING; an open
                // wardrobe ends it at once through arriveNow.
                walker === avatar && walker.arrival == LobbyAvatar.Arrival.ARRIVING -> if (LobbyWardrobe.open) {
                    strolling = null
                    walker.arriveNow()
                }
                else -> strolling = null
            }
        }
        val hold = held
        if (hold != null) {
            // A changed or unreachable avatar cancels the grab instead of stepping it.
            if (avatar !== hold.avatar || !usable(hold.avatar)) cancel() else step(hold)
            return
        }
        val falling = drop ?: return
        // The fall likewise stops the moment the avatar is swapped or becomes unusable.
        if (avatar !== falling.avatar || !usable(falling.avatar)) cancel() else fall(falling)
    }

    /** Drop the body and any swing on it, back to the rest it would have had. */
    fun cancel() {
        val hold = held
        val falling = drop
        held = null
        drop = null
        // With neither a grab nor a drop there is nothing to restore.
        val avatar = hold?.avatar ?: falling?.avatar ?: return
        val controller = controller(avatar)
        // Only clips this object plays are stopped, so a player's own emote survives a cancel.
        if (ours(controller.playing)) controller.stop()
        // The same pose step sets every tick and fall restores after the squash.
        avatar.method_18380(class_4050.field_18076)
        // A body still walking home keeps its walk; only a settled one is put back on its spot.
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val rest = avatar.rest
        // The settled body is snapped back to its stored position and yaw and faces straight
        // ahead.
        avatar.place(rest.pos, rest.yaw)
        avatar.face(rest.yaw, 0f)
        avatar.method_22862()
    }

    /**
     * Points the head at the camera while the body is held or falling, and leans a held body with its swing.
     */
    fun steer(avatar: LobbyAvatar): Boolean {
        // Returns false when neither a grab nor a fall owns the body, leaving the look to other
        // code.
        if (held?.avatar !== avatar && drop?.avatar !== avatar) return false
        held?.let { lean(it) }
        // Adding half a turn to the camera's yaw turns the body to face the camera.
        val yaw = cameraYaw + TURN_AROUND
        val head = avatar.method_73189().method_1031(0.0, HEAD_HEIGHT, 0.0)
        val flat = sqrt((eye.field_1352 - head.field_1352) * (eye.field_1352 - head.field_1352) + (eye.field_1350 - head.field_1350) * (eye.field_1350 - head.field_1350))
        // Pitch is the negated elevation from head to eye, so a camera above the head gives a
        // negative pitch.
        val pitch = -Math.toDegrees(atan2(eye.field_1351 - head.field_1351, flat)).toFloat()
        avatar.gaze.aim(yaw, pitch, yaw, true)
        return true
    }

    /** Let go and forget everything, for a rebuilt lobby. */
    fun reset() {
        // cancel runs first while the avatar is still known, so its pose and spot are restored
        // before the references go.
        cancel()
        strolling = null
        level = null
        seen = null
        visible = false
    }

    /** Whether the body can be reached at all right now. */
    private fun usable(avatar: LobbyAvatar): Boolean =
        avatar.isLocal && (avatar.arrival == LobbyAvatar.Arrival.LANDED || strolling === avatar) &&
                !avatar.dismissed && !avatar.spectral && !LobbyWardrobe.open && LobbyScene.showing()

    /**
     * Every avatar passed here must implement PlayerEmotesAccess, or the cast throws.
     */
    private fun controller(avatar: LobbyAvatar): EmoteController = (avatar as PlayerEmotesAccess).`polyplus$emoteController`()

    /** Point the hold at game fraction ([x], [y]), kept within reach of the body's spot. */
    private fun aim(hold: Hold, x: Double, y: Double) {
        val cx = x * 2.0 - 1.0
        val cy = 1.0 - y * 2.0
        // Reach is measured from the spot, so the anchor's own offset along the screen's right is taken off
        val feet = hold.avatar.rest.pos
        // The anchor's offset from the spot, projected on the screen's right; with an anchor 2
        // blocks right of the spot, bias is 2 and targetU is clamped to [-12, 8], which keeps the
        // reach within 10 blocks of the spot.
        val bias = (hold.anchor.field_1352 - feet.field_1352) * right.field_1352 + (hold.anchor.field_1350 - feet.field_1350) * right.field_1350
        hold.targetU = ((cx - hold.neckX) / hold.perRight).coerceIn(-MAX_REACH - bias, MAX_REACH - bias)
        // Height is clamped on its own to between 0.45 and 3.5 blocks above the anchor.
        hold.targetV = ((cy - hold.neckY) / hold.perUp).coerceIn(MIN_LIFT, MAX_LIFT)
    }

    /** Move the body along the stem toward where the hands point and let the arm swing below. */
    private fun step(hold: Hold) {
        val fromU = hold.u
        val fromV = hold.v
        // 1 - exp(-16 x 0.05) = 1 - exp(-0.8), about 0.55, so each tick closes about 55% of the
        // remaining gap to the target.
        val follow = 1.0 - exp(-FOLLOW_RATE * TICK_SECONDS)
        hold.u += (hold.targetU - hold.u) * follow
        hold.v += (hold.targetV - hold.v) * follow
        hold.lastSwing = hold.swing
        // Under reduced motion the roll is cut to 35% of the simulated swing.
        hold.swing = swing(hold, fromU, fromV) * if (Motion.reduced) CALM_SWING else 1.0
        // Stamped so lean can measure how far into the next tick each frame falls.
        hold.tickNanos = System.nanoTime()
        val avatar = hold.avatar
        // The head value is saved so it can be written back after place.
        val head = avatar.field_6241
        val rest = avatar.rest.pos
        // The held point is the anchor moved u blocks along the screen's right and v blocks up.
        val point = hold.anchor.method_1031(right.field_1352 * hold.u, hold.v, right.field_1350 * hold.u)
        // The head's turn is kept across the move so the look still steers
        avatar.place(within(rest, point), avatar.field_6283)
        avatar.field_6241 = head
        // The standing pose is reasserted every tick while held.
        avatar.method_18380(class_4050.field_18076)
        // Restarted when something else took the controller or reduced motion changed the pose
        if (controller(avatar).playing !== pose()) play(hold)
    }

    /** Pulls a point beyond the sideways reach back to the furthest it may be from its spot. */
    private fun within(rest: class_243, point: class_243): class_243 {
        val dx = point.field_1352 - rest.field_1352
        val dz = point.field_1350 - rest.field_1350
        val distance = sqrt(dx * dx + dz * dz)
        // A point within reach is returned unchanged, height included.
        if (distance <= MAX_REACH) return point
        val keep = MAX_REACH / distance
        // An offset of (12, 9) is 15 blocks away, so keep is 2/3 and it becomes (8, 6), exactly 10
        // blocks out; the height is left alone.
        return class_243(rest.field_1352 + dx * keep, point.field_1351, rest.field_1350 + dz * keep)
    }

    /**
     * Swing the bob below the held point and return how many degrees it leans the body.
     *
     * The pendulum is stepped [SUBSTEPS] times per tick, its base moving along the path the held point took.
     */
    private fun swing(hold: Hold, fromU: Double, fromV: Double): Double {
        // Each substep is 0.0125 seconds, and keep is 1 - 0.8 x 0.0125 = 0.99, so each substep
        // keeps 99% of the bob's velocity.
        val dt = TICK_SECONDS / SUBSTEPS
        val keep = 1.0 - DAMPING * dt
        val limit = Math.toRadians(MAX_SWING)
        for (step in 1..SUBSTEPS) {
            val mix = step.toDouble() / SUBSTEPS
            // The base advances a quarter of the way from the old held point to the new one per
            // substep, so a quick drag within one tick still pulls the bob along a path.
            val baseU = class_3532.method_16436(mix, fromU, hold.u)
            val baseV = class_3532.method_16436(mix, fromV, hold.v)
            val nextU = hold.bobU + (hold.bobU - hold.lastBobU) * keep
            // Position Verlet: the carried velocity is the gap from the last position, and gravity
            // adds 30 x 0.0125², about 0.0047 blocks down, per substep.
            val nextV = hold.bobV + (hold.bobV - hold.lastBobV) * keep - GRAVITY * dt * dt
            hold.lastBobU = hold.bobU
            hold.lastBobV = hold.bobV
            // Kept within the swing limit, then put back on the rod below the base
            val angle = atan2(nextU - baseU, baseV - nextV).coerceIn(-limit, limit)
            hold.bobU = baseU + sin(angle) * ROD
            hold.bobV = baseV - cos(angle) * ROD
        }
        // Degrees of lean from the held point to the bob, positive when the bob hangs to the
        // right.
        return Math.toDegrees(atan2(hold.bobU - hold.u, hold.v - hold.bobV))
    }

    /** A drop sized to its height and travel -- falling takes real time. */
    private fun dropping(avatar: LobbyAvatar, from: class_243, to: class_243, home: Boolean): Drop {
        // A target above the start counts as no fall, so its fall time is zero.
        val fall = (from.field_1351 - to.field_1351).coerceAtLeast(0.0)
        val fall_ticks = ceil(sqrt(2.0 * fall / DROP_GRAVITY) / TICK_SECONDS).toInt()
        val travel = ceil(sqrt((to.field_1352 - from.field_1352) * (to.field_1352 - from.field_1352) + (to.field_1350 - from.field_1350) * (to.field_1350 - from.field_1350)) / HOP_PACE).toInt()
        // For a 2-block fall that moves 3 blocks sideways, fall time is ceil(sqrt(4/32)/0.05) = 8
        // ticks and travel is 10, so ticks is 10, and the hop is max(0.35 - 2, 0) = 0; only falls
        // under 0.35 blocks hop.
        return Drop(avatar, from, to, ticks = maxOf(MIN_DROP_TICKS, fall_ticks, travel), hop = (HOP - fall).coerceAtLeast(0.0), home = home)
    }

    /** Moves the [falling] body one tick along its drop, then waits out the landing. */
    private fun fall(falling: Drop) {
        val avatar = falling.avatar
        // A non-negative after means the body has landed and only the wait is left.
        if (falling.after >= 0) {
            // A landing clip still playing is waited out whole; the body stands up once the squash is over.
            if (falling.landing != null && controller(avatar).playing === falling.landing) return
            // Counting resumes only once any landing clip has ended.
            falling.after++
            if (falling.after == 6) avatar.method_18380(class_4050.field_18076)
            // A ground landing waits 20 ticks, squash plus daze, before walking home; a landing on
            // the spot ends after 6.
            if (falling.after < (if (falling.home) SQUASH_TICKS + DAZE_TICKS else 6)) return
            drop = null
            // Only the ground landing walks back; the drop onto the spot just ends.
            if (falling.home) walkHome(avatar)
            return
        }
        // progress is capped at 1 so a drop past its tick count lands exactly on its target.
        falling.elapsed++
        val progress = (falling.elapsed.toDouble() / falling.ticks).coerceAtMost(1.0)
        val rest = falling.to
        val slide = Easing.smoothstep(progress)
        // Height falls along progress squared, speeding up like a real fall, plus a parabola that
        // peaks mid-drop: at progress 0.5, 4 x hop x 0.25 adds exactly hop.
        val y = class_3532.method_16436(progress * progress, falling.from.field_1351, rest.field_1351) + HOP_ARC * falling.hop * progress * (1.0 - progress)
        val head = avatar.field_6241
        avatar.place(
            class_243(
                class_3532.method_16436(slide, falling.from.field_1352, rest.field_1352),
                y,
                class_3532.method_16436(slide, falling.from.field_1350, rest.field_1350),
            ), avatar.field_6283,
        )
        // The head value is restored after place, as in step.
        avatar.field_6241 = head
        if (progress < 1.0) return
        // Most landings crouch for the squash; a rare one plays a landing clip instead.
        val landing = landing()
        if (landing == null) {
            controller(avatar).stop()
            // No clip: the body crouches and the count starts at 0, standing it up at the sixth
            // tick.
            avatar.method_18380(class_4050.field_18081)
            falling.after = 0
        } else {
            controller(avatar).play(landing)
            falling.landing = landing
            // With a clip, the count starts at 6, skipping the crouch, and waits on the clip
            // through the check at the top.
            falling.after = 6
        }
        // A fall onto the ground lets the entrance answer the impact at the spot.
        if (falling.home) level?.let { LobbyEntrance.land(it, rest, falling.from.field_1351 - rest.field_1351) }
    }

    /** Sets the body walking back to its spot, or drops it onto its spot when there is no path there. */
    private fun walkHome(avatar: LobbyAvatar) {
        // When strollHome accepts, tick tracks the walk through strolling.
        if (LobbyScene.strollHome(avatar)) {
            strolling = avatar
            return
        }
        val feet = avatar.method_73189()
        // With no walk, the body drops onto its spot with home = false, which ends without trying
        // to walk again.
        drop = dropping(avatar, feet, avatar.rest.pos, home = false)
    }

    /** Puts the dangling pose on, starting unrolled. */
    private fun play(hold: Hold) {
        val emote = pose() ?: return
        // The roll is zeroed before starting, so a restarted clip does not carry the previous
        // grab's lean.
        emote.scene.query(SWING_QUERY, 0.0f)
        controller(hold.avatar).play(emote)
    }

    private fun pose(): Emote? = if (Motion.reduced) calm else dangling

    /** Whether [emote] is one of the clips played here, so stopping it leaves the player's own emotes alone. */
    private fun ours(emote: Emote?): Boolean = emote != null && (emote.id == DANGLE_ID || emote === LobbyEntrance.fallPose() || landings.containsValue(emote))

    /**
     * The clip the released body lands in, drawn rarely enough that most falls stay quiet.
     *
     * Under reduced motion none is played.
     */
    private fun landing(): Emote? {
        if (Motion.reduced) return null
        // Below 0.1 a faceplant, 0.1 to 0.2 a stiff freeze, otherwise nothing, so about 80% of
        // landings crouch; a clip missing from the pack also gives null.
        val roll = Random.nextDouble()
        return when {
            roll < FACEPLANT_CHANCE -> landings["animation.lobby.faceplant"]
            roll < FACEPLANT_CHANCE + STICK_CHANCE -> landings["animation.lobby.stick"]
            else -> null
        }
    }

    /**
     * Leans the dangling clip in the frame's fractional tick.
     *
     * The bob advances only between simulated ticks, so the roll is blended between the last two of them.
     */
    private fun lean(hold: Hold) {
        // Nothing is leaned when another clip has taken the controller.
        val playing = controller(hold.avatar).playing ?: return
        if (playing !== pose()) return
        // The time since the last step divided by one tick; 25 milliseconds in gives 0.5, halfway
        // between the last two rolls.
        val partial = ((System.nanoTime() - hold.tickNanos) / NANOS / TICK_SECONDS).coerceIn(0.0, 1.0)
        // The swing is negated into the root bone's roll and clamped to MAX_SWING either way.
        val roll = -class_3532.method_16436(partial, hold.lastSwing, hold.swing).coerceIn(-MAX_SWING, MAX_SWING)
        playing.scene.query(SWING_QUERY, roll.toFloat())
    }

    /**
     * The flailing clip built at runtime from [flail] times the full arm, spread and leg motion.
     *
     * Its root bone is rolled by the swing query.
     */
    private fun emote(flail: Double): Emote? {
        // At full flail the arms swing 30 degrees; the calm build's 0.35 gives 10.5, with spread
        // 6.3 and kick 11.2.
        val arm = ARM_SWING * flail
        val spread = ARM_SPREAD * flail
        val kick = LEG_KICK * flail
        // The root's roll is read from the swing query, which play and lean set.
        val source = """
            {
              "format_version": "1.8.0",
              "animations": {
                "animation.lobby.dangle": {
                  "loop": true,
                  "animation_length": $LOOP_SECONDS,
                  "bones": {
                    "root": {"rotation": [0, 0, "q.$SWING_QUERY"]},
                    "rightArm": {"rotation": ["-25 + math.sin(q.life_time * 830) * $arm", 0, "60 + math.sin(q.life_time * 610) * $spread"]},
                    "leftArm": {"rotation": ["-25 - math.sin(q.life_time * 830) * $arm", 0, "-60 - math.sin(q.life_time * 610) * $spread"]},
                    "rightLeg": {"rotation": ["math.sin(q.life_time * 1000) * $kick", 0, 5]},
                    "leftLeg": {"rotation": ["-math.sin(q.life_time * 1000) * $kick", 0, -5]}
                  }
                }
              }
            }
        """.trimIndent()
        // Both builds play under DANGLE_ID, which is how ours recognizes either of them.
        return EmoteBundles.fromAnimations(source) { DANGLE_ID }["animation.lobby.dangle"]
    }
}
