package org.melmevik.polyplus.client.lobby

import java.io.ByteArrayInputStream

import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_94584382

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimationParser
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.utils.Easing
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lets the player pick the lobby avatar up with the mouse, carry it around dangling from the neck
 * like a pendulum, and drop it back down when let go.
 */
object LobbyGrab {

    private const val NANOS = 1_000_000_000.0
    private const val TICK_SECONDS = 0.05

    /** Neck height above the feet, in blocks. */
    private const val NECK = 1.4

    /** Pendulum length from the neck down to the body's swinging weight. */
    private const val ROD = 0.85
    /**
     * Blocks per second squared pulling the pendulum bob.
     */
    private const val GRAVITY = 30.0
    /**
     * Velocity lost per second of swing.
     */
    private const val DAMPING = 0.8
    private const val SUBSTEPS = 4
    private const val MAX_SWING = 70.0
    /**
     * Per-second rate at which the carried offset chases the cursor.
     */
    private const val FOLLOW_RATE = 16.0

    /** Farthest the body may be carried horizontally from its rest spot. */
    private const val MAX_REACH = 10.0
    /**
     * Lowest and highest carry height above the grab anchor, in blocks.
     */
    private const val MIN_LIFT = 0.45
    private const val MAX_LIFT = 3.5
    private const val MIN_SCALE = 0.0001
    /**
     * Blocks per second squared for the fall after release.
     */
    private const val DROP_GRAVITY = 32.0

    /** Never a snap, however short the fall. */
    private const val MIN_DROP_TICKS = 5
    /**
     * Hop height for a drop with no fall; it shrinks by one block per block of fall.
     */
    private const val HOP = 0.35

    /** Ticks spent crouched after the landing. */
    private const val SQUASH_TICKS = 6

    /** Further ticks a drop away from home lingers before walking back. */
    private const val DAZE_TICKS = 14
    /**
     * Blocks per tick covered while dropping toward the landing spot.
     */
    private const val HOP_PACE = 0.3

    /** Releases farther than this from the rest spot land where they are and walk home. */
    private const val NEAR_HOME = 1.5

    /** Eye height above the feet, for aiming the gaze at the camera. */
    private const val HEAD_HEIGHT = 1.6

    /** Turns the camera's yaw round so the avatar faces the camera. */
    private const val TURN_AROUND = 180f

    private const val BASE_TICKS = 10.0

    /** Limb flailing of the dangle pose; the reduced-motion pose uses none. */
    private const val FLAIL = 1.0
    private const val ARM_SWING = 30.0
    private const val ARM_SPREAD = 18.0
    private const val LEG_KICK = 32.0
    /**
     * Scales p(1 - p), which peaks at 0.25, so the hop reaches its full height mid-drop.
     */
    private const val HOP_ARC = 4.0

    /**
     * Shared by the flailing and still dangle.
     */
    private val DANGLE_ID = C_22168528("polyplus", "lobby/dangle")

    private var seen: LobbyAvatar? = null
    private var visible = false

    // on-screen bounds of the avatar, in normalized device coordinates
    private var centerX = 0.0
    private var halfWidth = 0.0
    private var bottom = 0.0
    private var top = 0.0

    // neck position on screen and screen units per block, from the last sight
    private var neckX = 0.0
    private var neckY = 0.0
    private var perRight = 0.0
    private var perUp = 0.0

    // camera right axis and eye position, for carrying the body along the screen plane
    private var right = C_94584382(1.0, 0.0, 0.0)
    private var eye = C_94584382(0.0, 0.0, 0.0)
    private var cameraYaw = 0f

    private var held: Hold? = null
    private var drop: Drop? = null

    /** The avatar walking back to its rest spot after a drop. */
    private var strolling: LobbyAvatar? = null

    private var level: C_34399650? = null

    /** Built on first use rather than at class init. */
    private val dangling by lazy { emote(FLAIL) }
    private val still by lazy { emote(0.0) }

    private class Hold(
        val avatar: LobbyAvatar,

        /** Where their feet were when the grab began. */
        val anchor: C_94584382,

        /** The emote clock in use before the grab, restored on release. */
        val previousClock: (() -> Long)?,
    ) {
        var neckX = 0.0
        var neckY = 0.0
        var perRight = 1.0
        var perUp = 1.0

        // carried offset (u along the camera's right, v up) and the pendulum's bob below the neck
        var u = 0.0
        var v = 0.0
        var targetU = 0.0
        var targetV = 0.45
        var bobU = 0.0
        var bobV = -ROD
        var lastBobU = 0.0
        var lastBobV = -ROD

        var swing = 0.0
        var lastSwing = 0.0
        var tickNanos = System.nanoTime()
        var starting = false
    }

    /** A fall from where the avatar was let go to where it lands. */
    private class Drop(
        val avatar: LobbyAvatar,
        val from: C_94584382,
        val to: C_94584382,
        val ticks: Int,
        val hop: Double,

        /** Landing away from the rest spot: land, then walk home. */
        val home: Boolean,
    ) {
        var elapsed = 0

        /** Ticks since the landing; -1 while still falling. */
        var after = -1
    }

    /** The lobby is showing with its intro done. */
    private fun ready() = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /** Records where the avatar was drawn this frame, in normalized device coordinates. */
    fun sight(avatar: LobbyAvatar, feetX: Double, feetY: Double, headX: Double, headY: Double, sideX: Double, camera: C_94584382, yaw: Float) {
        seen = avatar
        visible = true
        centerX = (feetX + headX) / 2.0
        halfWidth = abs(sideX - centerX)
        bottom = minOf(feetY, headY)
        top = maxOf(feetY, headY)
        eye = camera
        // While held, only the bounds follow the avatar. The neck and scale stay as measured at
        // the grab.
        if (held != null) return

        // Share of the drawn height up to the neck. A 1.8-block figure gives 1.4 / 1.8 ≈ 0.78.
        val share = NECK / (avatar as C_42232651).bbHeight
        neckX = feetX + (headX - feetX) * share
        neckY = feetY + (headY - feetY) * share
        perUp = (headY - feetY) / avatar.bbHeight
        // screen units per block along the camera's right
        perRight = (sideX - centerX) / 0.4
        cameraYaw = yaw
        val explicitYaw = Math.toRadians(yaw.toDouble())
        // Yaw 0 gives a right axis of (-1, 0, 0).
        right = C_94584382(-cos(explicitYaw), 0.0, -sin(explicitYaw))
    }

    /** The avatar was not drawn this frame. */
    fun lose() {
        visible = false
    }

    /** Whether a point in window fractions falls on the avatar. */
    fun touches(x: Double, y: Double)
        = visible && seen != null && ready()
        && abs(x * 2 - 1 - centerX) <= halfWidth
        && 1 - y * 2 in bottom..top

    /** Starts holding the avatar; returns whether it was picked up. */
    fun grab(x: Double, y: Double): Boolean {
        val avatar = seen ?: return false
        if (held != null || !visible || !ready() || !usable(avatar)) return false
        // Zero scale would divide by zero in aim().
        if (abs(perRight) < 1e-4 || abs(perUp) < 1e-4) return false // a dimensionless figure has no neck

        // stop any walk in progress
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) avatar.halt()
        strolling = null

        val controller = controller(avatar)
        val hold = Hold(avatar, (avatar as C_42232651).position(), controller.clock)
        hold.neckX = neckX
        hold.neckY = neckY
        // measured at the grab and kept fixed while held
        hold.perRight = perRight
        hold.perUp = perUp
        drop = null
        held = hold
        aim(hold, x, y)

        // while held, the emote clock follows the swing
        controller.clock = { clockMs(hold) }
        play(hold)
        return true
    }

    fun drag(x: Double, y: Double) {
        held?.let { aim(it, x, y) }
    }

    fun release() {
        val hold = held ?: return
        held = null
        val avatar = hold.avatar
        val controller = controller(avatar)
        controller.clock = hold.previousClock
        if (Motion.reduced) {
            controller.stop()
        } else {
            val emote = LobbyEntrance.fallPose()
            if (emote != null) controller.play(emote) else controller.stop()
        }
        val from = (avatar as C_42232651).position()
        val rest = avatar.rest.pos
        // Compares squared horizontal distance with 1.5² = 2.25, so it needs no square root.
        val away = (from.f_96140729 - rest.f_96140729) * (from.f_96140729 - rest.f_96140729) +
            (from.f_88390642 - rest.f_88390642) * (from.f_88390642 - rest.f_88390642) > NEAR_HOME * NEAR_HOME
        // Without a level or a landing spot, the avatar falls back onto the rest spot instead.
        val ground = if (away) level?.let { LobbyEntrance.landing(it, from) } else null
        drop =
            if (ground == null) dropping(avatar, from, rest, false)
            else dropping(avatar, from, C_94584382(from.f_96140729, ground, from.f_88390642), true)
    }

    /** Whether the avatar is walking home after a drop. */
    fun homeward(avatar: LobbyAvatar) = strolling === avatar

    /** Whether the avatar is being held, dropped or walked home by us. */
    fun handling(avatar: LobbyAvatar) = held?.avatar === avatar || drop?.avatar === avatar || strolling === avatar

    fun tick(level: C_34399650, avatar: LobbyAvatar?) {
        this.level = level
        strolling?.let { walking ->
            when {
                // the wardrobe opened mid-walk: finish the arrival at once
                walking === avatar && walking.arrival == LobbyAvatar.Arrival.ARRIVING ->
                    if (LobbyWardrobe.open) {
                        strolling = null
                        walking.arriveNow()
                    }

                else -> strolling = null
            }
        }
        held?.let {
            // A held avatar stops being stepped and lets go once it is no longer current or
            // usable.
            if (avatar === it.avatar && usable(avatar)) step(it) else cancel()
            // While holding, a pending drop is not advanced.
            return
        }
        drop?.let {
            if (avatar === it.avatar && usable(avatar)) fall(it) else cancel()
            return
        }
    }

    /** Lets go at once; a landed avatar is put back on its rest spot. */
    fun cancel() {
        val hold = held
        val falling = drop
        held = null
        drop = null
        val avatar = hold?.avatar ?: falling?.avatar ?: return
        val controller = controller(avatar)
        hold?.let { controller.clock = it.previousClock }
        val snapshot = controller.playbackSnapshot()
        // Only stops emotes this object started, leaving others playing.
        if (ours(snapshot?.emote)) controller.stop()
        setPose(avatar as C_42232651, LobbyPose.STANDING)
        // An avatar still arriving keeps the position it is at.
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val rest = avatar.rest
        avatar.place(rest.pos, rest.yaw)
        avatar.face(rest.yaw, 0f)
        setOldPosAndRot(avatar)
    }

    /** Keeps a held or falling avatar looking at the camera; returns whether it did. */
    fun steer(avatar: LobbyAvatar): Boolean {
        if (held?.avatar !== avatar && drop?.avatar !== avatar) return false
        val goalYaw = cameraYaw + TURN_AROUND
        val head = (avatar as C_42232651).position().m_88858529(0.0, HEAD_HEIGHT, 0.0)
        val span = sqrt(
            (eye.f_96140729 - head.f_96140729) * (eye.f_96140729 - head.f_96140729) +
                (eye.f_88390642 - head.f_88390642) * (eye.f_88390642 - head.f_88390642)
        )
        // An eye above the head gives a negative pitch.
        val pitch = -Math.toDegrees(atan2(eye.f_95060918 - head.f_95060918, span)).toFloat()
        avatar.gaze.aim(goalYaw, pitch, goalYaw, true)
        return true
    }

    fun reset() {
        cancel()
        strolling = null
        visible = false
        seen = null
        level = null
    }

    /** Hub-local, landed or walking home for us, and nothing else open over the lobby. */
    private fun usable(avatar: LobbyAvatar)
        = avatar.lobbyLocal()
        && (avatar.arrival == LobbyAvatar.Arrival.LANDED || strolling === avatar)
        && !avatar.dismissed && !avatar.spectral && LobbyWardrobe.open.not() && LobbyScene.showing()

    private fun controller(avatar: LobbyAvatar): EmoteController =
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`()

    /** Turns a cursor position into the carried offset the body chases. */
    private fun aim(hold: Hold, x: Double, y: Double) {
        // Window fractions to normalized device coordinates, with y flipped so up is positive.
        val cx = x * 2 - 1
        val cy = 1 - y * 2
        val rest = hold.avatar.rest.pos
        // The anchor's offset from the rest spot along the camera's right. Subtracting it keeps
        // anchor plus u within MAX_REACH of home.
        val fromAnchor = (hold.anchor.f_96140729 - rest.f_96140729) * right.f_96140729 +
            (hold.anchor.f_88390642 - rest.f_88390642) * right.f_88390642
        hold.targetU = ((cx - hold.neckX) / hold.perRight).coerceIn(-MAX_REACH - fromAnchor, MAX_REACH - fromAnchor)
        // Height above the anchor stays between 0.45 and 3.5 blocks, so the feet never drop below
        // where they started.
        hold.targetV = ((cy - hold.neckY) / hold.perUp).coerceIn(MIN_LIFT, MAX_LIFT)
    }

    private fun step(hold: Hold) {
        val reduced = Motion.reduced

        // with reduced motion the body goes straight to the cursor and does not swing
        val fromU = hold.u
        val fromV = hold.v
        // Closes 1 - e^-0.8 ≈ 55% of the gap each tick, whatever the tick count.
        hold.u += (hold.targetU - hold.u) * if (reduced) 1.0 else 1 - exp(-FOLLOW_RATE * TICK_SECONDS)
        hold.v += (hold.targetV - hold.v) * if (reduced) 1.0 else 1 - exp(-FOLLOW_RATE * TICK_SECONDS)

        hold.lastSwing = hold.swing
        hold.swing = if (reduced) 0.0 else swing(hold, fromU, fromV)
        // No swing is blended in from before reduced motion took effect.
        if (reduced) hold.lastSwing = 0.0
        hold.tickNanos = System.nanoTime()

        val avatar = hold.avatar
        // keep the head where it was across the move
        val saved = (avatar as C_74425583).yHeadRot
        val at = hold.anchor.m_88858529(right.f_96140729 * hold.u, hold.v, right.f_88390642 * hold.u)
        avatar.place(within(avatar.rest.pos, at), avatar.yBodyRot)
        // place() may turn the head, so it is put back.
        avatar.yHeadRot = saved
        setPose(avatar as C_42232651, LobbyPose.STANDING)

        // restart the pose if something else replaced it
        val snapshot = controller(avatar).playbackSnapshot()
        // Also switches between the flailing and still pose when the reduced-motion setting
        // changes.
        if (snapshot?.emote !== pose()) play(hold)
    }

    /** Pulls the point back to within [MAX_REACH] of the rest spot horizontally. */
    private fun within(rest: C_94584382, at: C_94584382): C_94584382 {
        val dx = at.f_96140729 - rest.f_96140729
        val dz = at.f_88390642 - rest.f_88390642
        val reach = sqrt(dx * dx + dz * dz)
        if (reach <= MAX_REACH) return at
        val shrink = MAX_REACH / reach
        // Keeps the height and scales the horizontal offset. An offset of 12 blocks straight out
        // comes back to 10.
        return C_94584382(rest.f_96140729 + dx * shrink, at.f_95060918, rest.f_88390642 + dz * shrink)
    }

    /** Damped pendulum hanging from the neck, substepped over the tick; returns its angle in degrees. */
    private fun swing(hold: Hold, fromU: Double, fromV: Double): Double {
        val step = TICK_SECONDS / SUBSTEPS
        val damping = 1 - DAMPING * step
        val limit = Math.toRadians(MAX_SWING)
        for (substep in 1..SUBSTEPS) {
            val fraction = substep.toDouble() / SUBSTEPS
            // The neck moves in equal slices across the substeps, so a fast drag kicks the bob
            // gradually.
            val u = LobbyMth.lerp(fraction, fromU, hold.u)
            val v = LobbyMth.lerp(fraction, fromV, hold.v)
            // Verlet step: the bob keeps its last velocity, times a damping of 1 - 0.8 × 0.0125 =
            // 0.99 per substep.
            val nextU = hold.bobU + (hold.bobU - hold.lastBobU) * damping
            // Gravity pulls the bob down by 30 × 0.0125² ≈ 0.0047 blocks each substep.
            val nextV = hold.bobV + (hold.bobV - hold.lastBobV) * damping - GRAVITY * step * step
            hold.lastBobU = hold.bobU
            hold.lastBobV = hold.bobV

            // Angle from straight down, measured from the neck at this substep's share of the move
            // and capped at ±70°.
            val angle = atan2(nextU - u, v - nextV).coerceIn(-limit, limit)
            // Puts the bob back at exactly ROD from the neck, whatever the integration did.
            hold.bobU = u + sin(angle) * ROD
            hold.bobV = v - cos(angle) * ROD
        }
        return Math.toDegrees(atan2(hold.bobU - hold.u, hold.v - hold.bobV))
    }

    private fun dropping(avatar: LobbyAvatar, from: C_94584382, to: C_94584382, home: Boolean): Drop {
        val rise = (from.f_95060918 - to.f_95060918).coerceAtLeast(0.0)
        // Ticks for a free fall from rest: a rise of 2 blocks takes sqrt(4 / 32) ≈ 0.354 s, which
        // is 8 ticks.
        val fall = kotlin.math.ceil(kotlin.math.sqrt(2.0 * rise / DROP_GRAVITY) / TICK_SECONDS).toInt()
        // Ticks to cover the horizontal gap at 0.3 blocks a tick.
        val walk = kotlin.math.ceil(
            sqrt(
                (to.f_96140729 - from.f_96140729) * (to.f_96140729 - from.f_96140729) +
                    (to.f_88390642 - from.f_88390642) * (to.f_88390642 - from.f_88390642)
            ) / HOP_PACE
        ).toInt()
        // short falls get a small hop
        val hop = (HOP - rise).coerceAtLeast(0.0)
        // The slowest of the fall, the walk and the five-tick minimum sets the pace.
        return Drop(avatar, from, to, Math.max(MIN_DROP_TICKS, Math.max(fall, walk)), hop, home)
    }

    private fun fall(drop: Drop) {
        val avatar = drop.avatar
        if (drop.after >= 0) {
            // Counts ticks since landing. The crouch lasts SQUASH_TICKS.
            drop.after++
            if (drop.after == SQUASH_TICKS) setPose(avatar as C_42232651, LobbyPose.STANDING)
            // A drop away from home lingers 20 ticks: six crouched plus fourteen dazed.
            if (drop.after < if (drop.home) 20 else SQUASH_TICKS) return
            this.drop = null
            if (drop.home) walkHome(avatar)
            return
        }
        drop.elapsed++
        val progress = (drop.elapsed.toDouble() / drop.ticks).coerceAtMost(1.0)
        val end = drop.to
        val across = Easing.smoothstep(progress)
        // Height follows progress squared, so the fall speeds up. The arc term peaks at progress
        // 0.5 with 4 × 0.25 = 1 times the hop.
        val y = LobbyMth.lerp(progress * progress, drop.from.f_95060918, end.f_95060918) +
            drop.hop * HOP_ARC * progress * (1 - progress)
        // keep the head where it was across the move
        val saved = (avatar as C_74425583).yHeadRot
        avatar.place(
            C_94584382(
                LobbyMth.lerp(across, drop.from.f_96140729, end.f_96140729),
                y,
                LobbyMth.lerp(across, drop.from.f_88390642, end.f_88390642)
            ),
            avatar.yBodyRot
        )
        avatar.yHeadRot = saved
        if (progress < 1.0) return
        controller(avatar).stop()
        setPose(avatar as C_42232651, LobbyPose.CROUCHING)
        drop.after = 0
        // Only a landing away from the rest spot reports the drop height, measured from where it
        // was let go.
        if (drop.home) level?.let { LobbyEntrance.land(it, end, drop.from.f_95060918 - end.f_95060918) }
    }

    private fun walkHome(avatar: LobbyAvatar) {
        // Hands the walk to the scene and remembers it, so tick() and usable() treat it as ours.
        if (LobbyScene.strollHome(avatar)) strolling = avatar
        // no walk available: drop them back onto the rest spot
        else drop = dropping(avatar, (avatar as C_42232651).position(), avatar.rest.pos, false)
    }

    private fun play(hold: Hold) {
        val controller = controller(hold.avatar)
        hold.starting = true
        controller.play(pose())
        hold.starting = false
    }

    /** The dangle, without flailing under reduced motion. */
    private fun pose() = if (Motion.reduced) still else dangling

    /** Anything of ours, for cleaning up after ourselves. */
    private fun ours(emote: Emote?) = emote != null && (emote.id == DANGLE_ID || emote === LobbyEntrance.fallPose())

    /**
     * The dangle's root rolls from -70° at 0.5s to 70° at 7.5s, one degree per tick, so the clock
     * picks the frame whose roll matches the swing, interpolated between ticks.
     */
    private fun clockMs(hold: Hold): Long {
        // While play() is starting the pose, the clock reads zero.
        if (hold.starting) return 0L
        // Fraction of the current tick gone since the last step, so the roll blends between the
        // last two swings.
        val partial = ((System.nanoTime() - hold.tickNanos) / NANOS / TICK_SECONDS).coerceIn(0.0, 1.0)
        // Negated so a positive swing reads a negative roll, and clamped to the ±70° the keyframes
        // cover.
        val roll = -LobbyMth.lerp(partial, hold.lastSwing, hold.swing).coerceIn(-70.0, 70.0)
        // The dangle root turns 20° a second, so (80 + roll) ticks of 50 ms lands on the matching
        // frame: swing 0 gives 4000 ms (roll 0), and roll -70 gives 500 ms, the first keyframe.
        return ((80.0 + roll) * 50.0).toLong()
    }

    /** Builds the dangle animation; [flail] scales the arm and leg flailing. */
    private fun emote(flail: Double): Emote {
        val start = 0.5
        val end = 7.5
        val waveRight = ARM_SWING * flail
        val splayRight = ARM_SPREAD * flail
        val legKick = LEG_KICK * flail
        val json = """
            {
              "format_version": "1.8.0",
              "animations": {
                "animation.lobby.dangle": {
                  "loop": "hold_on_last_frame",
                  "animation_length": $end,
                  "bones": {
                    "root": {"rotation": {"$start": [0, 0, -70.0], "$end": [0, 0, 70.0]}},
                    "rightArm": {"rotation": ["-25 + math.sin(q.life_time * 830) * $waveRight", 0, "60 + math.sin(q.life_time * 610) * $splayRight"]},
                    "leftArm": {"rotation": ["-25 - math.sin(q.life_time * 830) * $waveRight", 0, "-60 - math.sin(q.life_time * 610) * $splayRight"]},
                    "rightLeg": {"rotation": ["math.sin(q.life_time * 1000) * $legKick", 0, 5]},
                    "leftLeg": {"rotation": ["-math.sin(q.life_time * 1000) * $legKick", 0, -5]}
                  }
                }
              }
            }
        """.trimIndent()
        return ByteArrayInputStream(json.toByteArray()).use(BedrockAnimationParser::parseStream).animations
            .getValue("animation.lobby.dangle").let { Emote(DANGLE_ID, it) }
    }
}
