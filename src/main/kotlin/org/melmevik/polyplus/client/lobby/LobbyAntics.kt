package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.Pose
import org.joml.Quaternionf
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.utils.Easing
import org.melmevik.polyplus.client.utils.rotateBy
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lobby easter eggs. Typing up up down down left right left right B A chimes, spins the avatar and
 * briefly eases the sky toward a golden time of day. Clicking the avatar quickly makes it wave, and
 * more clicks make it crouch up and down.
 */
object LobbyAntics {
    /** Up up down down left right left right B A, as GLFW key codes (what the lobby screen hands [key]). */
    private val CODE = intArrayOf(
        265, 265,
        264, 264,
        263, 262, 263, 262,
        66, 65,
    )

    /** Times of day, in ticks, that the golden clock eases toward. */
    private val GOLDEN_CLOCKS = longArrayOf(12800L, 23200L)

    private const val NANOS = 1_000_000_000.0
    private const val DAY_TICKS = 24000L
    private const val HALF_DAY = DAY_TICKS / 2

    private const val SPIN_SECONDS = 1.0
    private const val GOLDEN_SECONDS = 6.0
    private const val SWEEP_SECONDS = 1.4
    private const val COOLDOWN_SECONDS = 10.0

    private const val CHIME_PITCH = 1.6f
    private const val CHIME_VOLUME = 0.2f

    private const val CLICK_GAP_SECONDS = 0.5
    private const val WAVE_CLICKS = 3
    private const val CROUCH_CLICKS = 8
    private const val CROUCH_STEP_TICKS = 3
    private const val CROUCH_TICKS = CROUCH_STEP_TICKS * 8

    const val HALF_WIDTH = 0.40

    /** How much of the code has been typed. */
    private var typed = 0

    private var triggeredAt = 0L
    private var goldenAt = 0L
    private var spinAt = 0L

    /** Which avatar was last drawn, and its bounds on screen in NDC. */
    private var avatarId = -1
    private var centerX = 0f
    private var halfWidth = 0f
    private var bottom = 0f
    private var top = 0f

    /** Click combo, and the pending act it has decided on but not yet run. */
    private var lastClick = 0L
    private var streak = 0
    private var waveQueued = false
    private var crouchTicks = 0

    private fun since(start: Long, now: Long = System.nanoTime()) = (now - start) / NANOS

    private fun ready(): Boolean = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /** Feed one key press into the code. */
    fun key(key: Int, calm: Boolean) {
        // Any key that is not calm, or any key while the scene isn't ready, loses all progress.
        if (!calm || !ready()) {
            // Not now: start the code over.
            typed = 0
            return
        }
        // typed is always below CODE.size here, since it drops to 0 on reaching it.
        typed = when (key) {
            CODE[typed] -> typed + 1
            // A wrong key restarts the code, counting itself if it is the code's first key; a third
            // up keeps the two already typed.
            CODE[0] -> if (typed == 2) 2 else 1
            else -> 0
        }
        if (typed < CODE.size) return
        typed = 0
        val now = System.nanoTime()
        // triggeredAt of 0 means never triggered. Entries within 10 seconds of the last are
        // ignored, though the code is still consumed.
        if (triggeredAt != 0L && since(triggeredAt, now) < COOLDOWN_SECONDS) return
        triggeredAt = now
        goldenAt = now
        // No spin under reduced motion.
        spinAt = if (Motion.reduced) 0L else now
        chime()
    }

    /** Plays the unlock chime. */
    private fun chime() {
        Minecraft.getInstance().soundManager.play(
            SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, CHIME_PITCH, CHIME_VOLUME),
        )
    }

    /**
     * The time of day the sky should show: [real], unless the code was entered within the last
     * [GOLDEN_SECONDS], in which case it is pulled the short way round toward the nearest golden clock
     * and then released.
     */
    fun clock(real: Long): Long {
        if (goldenAt == 0L) return real
        val age = since(goldenAt)
        if (age >= GOLDEN_SECONDS) {
            goldenAt = 0L
            return real
        }
        // Ease toward the golden time and back out again.
        val weight = when {
            Motion.reduced -> 1.0
            age < SWEEP_SECONDS -> Easing.smoothstep(age / SWEEP_SECONDS)
            age > GOLDEN_SECONDS - 1.4 -> Easing.smoothstep((GOLDEN_SECONDS - age) / SWEEP_SECONDS)
            else -> 1.0
        }
        // Signed shortest distance to each golden time; take the nearest.
        val shift = GOLDEN_CLOCKS
            .map { (it - real + HALF_DAY).mod(DAY_TICKS) - HALF_DAY }
            .minBy { abs(it) }
        // mod keeps the result in 0..23999 across midnight, e.g. 0 - 800 becomes 23200.
        return (real + (shift * weight).toLong()).mod(DAY_TICKS)
    }

    /** The spin to apply to [entityId], in radians. */
    private fun spinAngle(entityId: Int): Float {
        // Only the avatar last recorded by sight spins.
        if (spinAt == 0L || entityId != avatarId) return 0f
        val progress = since(spinAt) / SPIN_SECONDS
        if (progress >= 1.0) {
            spinAt = 0L
            return 0f
        }
        // One full turn, eased at both ends.
        return (Easing.smoothstep(progress) * 2 * PI).toFloat()
    }

    /** Rotates the drawn avatar while the spin runs; the entity itself is untouched. */
    @JvmStatic
    fun spin(entityId: Int, poseStack: PoseStack) {
        val angle = spinAngle(entityId)
        if (angle != 0f) rotateBy(poseStack, Quaternionf().rotationY(angle))
    }

    /** Records where the avatar was drawn, in NDC, for click hit-testing. */
    fun sight(avatar: LobbyAvatar, feetX: Double, feetY: Double, headX: Double, headY: Double, sideX: Double) {
        avatarId = avatar.id
        centerX = ((feetX + headX) / 2.0).toFloat()
        // Distance from the centre line to the side point.
        halfWidth = abs(sideX - (feetX + headX) / 2.0).toFloat()
        bottom = min(feetY, headY).toFloat()
        top = max(feetY, headY).toFloat()
    }

    /** Forget the avatar, so clicks no longer hit it. */
    fun lose() {
        avatarId = -1
    }

    /**
     * Whether this click, in 0..1 screen coordinates, landed on the avatar. [WAVE_CLICKS] quick clicks
     * queue a wave, [CROUCH_CLICKS] start the crouch routine.
     */
    fun click(x: Double, y: Double): Boolean {
        // avatarId of -1 means no avatar is recorded.
        if (avatarId < 0 || !ready()) return false
        // Maps 0..1 with y down to NDC -1..1 with y up, e.g. (0.5, 0.25) becomes (0, 0.5).
        val nx = x * 2.0 - 1.0
        val ny = 1.0 - y * 2.0
        if (abs(nx - centerX) > halfWidth || ny < bottom || ny > top) return false
        // Swallow clicks while crouching.
        if (crouchTicks > 0) return true

        val now = System.nanoTime()
        // A slow click starts the count again rather than completing an old one.
        if (lastClick == 0L || since(lastClick, now) > CLICK_GAP_SECONDS) streak = 0
        lastClick = now
        streak += 1
        // The third click queues a wave, clicks four to seven only count, and the eighth cancels a
        // wave not yet run and starts the crouch.
        when (streak) {
            WAVE_CLICKS -> waveQueued = true
            CROUCH_CLICKS -> {
                streak = 0
                waveQueued = false
                crouchTicks = CROUCH_TICKS
            }
        }
        return true
    }

    /**
     * Runs queued click reactions each tick: the wave, and the crouch routine, which alternates
     * crouching and standing every [CROUCH_STEP_TICKS] ticks.
     */
    fun tick(avatar: LobbyAvatar?) {
        // Pending acts are dropped, so they never fire on a later avatar.
        if (avatar == null) {
            waveQueued = false
            crouchTicks = 0
            return
        }
        if (waveQueued) {
            waveQueued = false
            LobbyEntrance.wave(avatar)
        }
        if (crouchTicks <= 0) return
        // Stop any emote before crouching.
        if (crouchTicks == CROUCH_TICKS) (avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
        val last = --crouchTicks
        avatar.setPose(
            if (last > 0 && ((CROUCH_TICKS - last - 1) / CROUCH_STEP_TICKS) % 2 == 0) {
                Pose.CROUCHING
            } else {
                Pose.STANDING
            },
        )
    }

    fun reset() {
        typed = 0
        goldenAt = 0L
        spinAt = 0L
        avatarId = -1
        streak = 0
        waveQueued = false
        crouchTicks = 0
    }
}
