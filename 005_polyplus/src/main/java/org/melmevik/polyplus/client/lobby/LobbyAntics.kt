/*
 * Keeps the lobby's easter-egg state in one singleton that outside code drives. key takes key
 * presses, and a completed code stamps triggeredAt, goldenAt and spinAt with System.nanoTime.
 * clock and spin read those stamps each frame and zero them once their durations run out. sight
 * stores the avatar's projected bounds and id, which click tests against and spinAngle matches on,
 * and lose forgets the id. click only counts streaks and raises waveQueued or crouchTicks, which
 * tick later acts on. Throughout, a zero timestamp or an id of -1 means inactive, and reset
 * returns most of the state to that.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.Pose
import org.joml.Quaternionf
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.utils.Easing
import org.melmevik.polyplus.client.utils.rotateBy
import kotlin.math.PI
import kotlin.math.abs

/**
 * The lobby's small interactive extras:
 * 1. Typing the Konami code on the menu plays a chime, eases the lobby clock toward the nearest
 *    golden hour for six seconds, and spins the avatar once.
 * 2. The avatar's screen-space bounds, measured for the click test.
 * 3. Clicking the avatar three times in quick succession makes it wave, eight times makes it
 *    crouch on and off.
 */
object LobbyAntics {

    /** GLFW key codes: up, up, down, down, left, right, left, right, B, A. */
    private val CODE = intArrayOf(265, 265, 264, 264, 263, 262, 263, 262, 66, 65)

    /**
     * Day-time targets in ticks; clock pulls toward whichever is nearer along the circular day.
     */
    private val GOLDEN_CLOCKS = longArrayOf(12_800, 23_200)
    private const val DAY_TICKS = 24_000L
    private const val HALF_DAY = 12_000L
    /**
     * Nanoseconds per second, used by since to turn System.nanoTime differences into seconds.
     */
    private const val NANOS = 1_000_000_000.0

    /** Real seconds one spin of the avatar takes. */
    private const val SPIN_SECONDS = 1.0
    /** Real seconds the golden-hour pull lasts, easing included. */
    private const val GOLDEN_SECONDS = 6.0
    /** Seconds the pull takes to ease in, and again to ease out. */
    private const val SWEEP_SECONDS = 1.4
    /** Seconds before the code can be triggered again. */
    private const val COOLDOWN_SECONDS = 10.0

    /** Chime pitch. */
    private const val CHIME_PITCH = 1.6f
    /** Chime volume. */
    private const val CHIME_VOLUME = 0.2f

    /** Longest gap in seconds between two clicks of one streak. */
    private const val CLICK_GAP_SECONDS = 0.5
    /** Clicks in a streak that make the avatar wave. */
    private const val WAVE_CLICKS = 3
    /** Clicks in a streak that make the avatar crouch. */
    private const val CROUCH_CLICKS = 8
    /** Ticks each crouching or standing step holds for. */
    private const val CROUCH_STEP_TICKS = 3
    /** Ticks the crouching runs for, ending stood up. */
    private const val CROUCH_TICKS = CROUCH_STEP_TICKS * 8

    /**
     * How many leading keys of CODE have been matched so far, from 0 up to CODE.size.
     */
    private var typed = 0
    /**
     * Start times from System.nanoTime; zero means the effect is not running.
     */
    private var triggeredAt = 0L
    private var goldenAt = 0L
    private var spinAt = 0L
    /**
     * Entity id of the avatar last measured by sight, or -1 when there is none, which makes click
     * refuse every click and spinAngle match no entity.
     */
    private var avatarId = -1
    /**
     * These bounds are compared against the cursor in the -1 to 1, y-up space that click converts
     * it into.
     */
    private var centerX = 0f
    private var halfWidth = 0f
    private var bottom = 0f
    private var top = 0f

    /**
     * Time of the last counted click; together with streak it tracks the current run of clicks.
     */
    private var lastClick = 0L
    private var streak = 0
    private var waveQueued = false
    /**
     * Counts down from CROUCH_TICKS once per tick call; a positive value means a crouch is in
     * progress.
     */
    private var crouchTicks = 0

    const val HALF_WIDTH = 0.4

    /**
     * Seconds elapsed from start to now, as a Double.
     */
    private fun since(start: Long, now: Long = System.nanoTime()) = (now - start) / NANOS

    /** Whether the lobby is on screen with its reveal started and the intro over. */
    private fun ready() = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /**
     * Feeds one key press into the code. A key that is not [calm], or any key while the lobby is
     * not ready, resets the sequence, so it cannot fire during the intro.
     */
    fun key(key: Int, calm: Boolean) {
        // Resetting here means a key that is not calm, pressed in mid-sequence, breaks the code.
        if (!calm || !ready()) {
            typed = 0
            return
        }

        // For example, after up, up (typed 2), a third up is not CODE[2] but equals CODE[0], so
        // typed stays 2, since the last two ups still begin the code. After any other progress a
        // wrong up restarts at 1, and any other wrong key restarts at 0.
        typed = when (key) {
            CODE[typed] -> typed + 1
            CODE[0] -> if (typed == 2) 2 else 1
            else -> 0
        }
        if (typed < CODE.size) {
            return
        }

        // The count is cleared before the cooldown check, so a code completed during the cooldown
        // is used up and must be typed again in full.
        typed = 0
        val now = System.nanoTime()
        // Cooldown, so the code cannot be spammed
        if (triggeredAt != 0L && since(triggeredAt, now) < COOLDOWN_SECONDS) {
            return
        }
        triggeredAt = now
        goldenAt = now
        // With reduced motion the spin is skipped, while the chime and the golden-hour pull still
        // run.
        spinAt = if (Motion.reduced) 0L else now
        chime()
    }

    private fun chime() {
        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, CHIME_PITCH, CHIME_VOLUME))
    }

    /**
     * Maps a lobby day time while the code is active: the real time is pulled toward the nearest
     * golden clock the short way round the day, eased in and out.
     */
    fun clock(real: Long): Long {
        if (goldenAt == 0L) {
            return real
        }

        // Expires lazily: the first call after GOLDEN_SECONDS clears goldenAt.
        val age = since(goldenAt)
        if (age >= GOLDEN_SECONDS) {
            goldenAt = 0L
            return real
        }

        val weight = when {
            // Reduced motion applies the full pull at once, with no easing.
            Motion.reduced -> 1.0
            // Ease the pull in and out so the scene does not snap
            age < SWEEP_SECONDS -> Easing.smoothstep(age / SWEEP_SECONDS)
            age > GOLDEN_SECONDS - SWEEP_SECONDS -> Easing.smoothstep((GOLDEN_SECONDS - age) / SWEEP_SECONDS)
            else -> 1.0
        }
        // Signed shortest distance to each target, in -12000 to 11999. For example, real 1000
        // gives 11800 toward 12800 and -1800 toward 23200, so -1800 wins, and at full weight the
        // result is (1000 - 1800) mod 24000 = 23200.
        val gap = GOLDEN_CLOCKS
            .map { (it - real + HALF_DAY).mod(DAY_TICKS) - HALF_DAY }
            .minBy { abs(it) }
        // The final mod keeps the result within 0 until DAY_TICKS when the pull crosses midnight.
        return (real + (gap * weight).toLong()).mod(DAY_TICKS)
    }

    /** One full turn for the lobby avatar after the code fires, zero for any other entity. */
    private fun spinAngle(entityId: Int): Float {
        if (spinAt == 0L || entityId != avatarId) {
            return 0f
        }

        val progress = since(spinAt) / SPIN_SECONDS
        if (progress >= 1.0) {
            spinAt = 0L
            return 0f
        }
        // smoothstep makes the turn start and end slowly; progress 0.5 gives half a turn, PI.
        return (Easing.smoothstep(progress) * 2.0 * PI).toFloat()
    }

    /** Rotates the pose stack about Y by the entity's current spin angle, if any. */
    @JvmStatic
    fun spin(entityId: Int, poseStack: PoseStack) {
        val angle = spinAngle(entityId)
        if (angle != 0f) {
            poseStack.rotateBy(Quaternionf().rotationY(angle))
        }
    }

    /**
     * Records the avatar's screen-space bounds for the click test. The x centre is the average of
     * the feet and head, and the half width its distance to the side, so the bounds hold whichever
     * way the projection flips.
     */
    fun sight(avatar: LobbyAvatar, feetX: Double, feetY: Double, headX: Double, headY: Double, sideX: Double) {
        // The id is kept so spinAngle rotates only this entity.
        avatarId = avatar.id
        centerX = ((feetX + headX) / 2.0).toFloat()
        halfWidth = abs(sideX - (feetX + headX) / 2.0).toFloat()
        bottom = minOf(feetY, headY).toFloat()
        top = maxOf(feetY, headY).toFloat()
    }

    /**
     * Forgets the avatar, so clicks are no longer caught and no spin is applied.
     */
    fun lose() {
        avatarId = -1
    }

    /**
     * True when the click lands on the avatar's screen-space bounds, in which case it is consumed.
     * Counts the click streak that queues the wave and the crouch.
     *
     * @param x the cursor's x, 0 to 1 left to right
     * @param y the cursor's y, 0 to 1 top to bottom
     */
    fun click(x: Double, y: Double): Boolean {
        if (avatarId < 0 || !ready()) {
            return false
        }

        // Converts the 0 to 1 cursor into -1 to 1 with y pointing up, the space the bounds are
        // compared in; for example, x 0.75 and y 0.25 become 0.5 and 0.5.
        val ndcX = x * 2.0 - 1.0
        val ndcY = 1.0 - y * 2.0
        if (abs(ndcX - centerX) > halfWidth || ndcY < bottom || ndcY > top) {
            return false
        }

        if (crouchTicks > 0) {
            // Consumed but not counted while crouching
            return true
        }

        val now = System.nanoTime()
        // A first click, or a gap longer than CLICK_GAP_SECONDS, starts a new streak.
        if (lastClick == 0L || since(lastClick, now) > CLICK_GAP_SECONDS) {
            streak = 0
        }
        lastClick = now
        streak++

        when (streak) {
            // The third click queues a wave, and clicks keep counting after it. The eighth click
            // cancels a wave that has not run yet, starts the crouch and sets the count back to
            // zero.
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
     * Runs the queued antics on the avatar: the wave, and the crouch, which alternates crouching
     * and standing every few ticks by setting the avatar's pose. Without an avatar, both are dropped.
     */
    fun tick(avatar: LobbyAvatar?) {
        // Dropping both means that a streak finished while the avatar is gone never fires later.
        if (avatar == null) {
            waveQueued = false
            crouchTicks = 0
            return
        }

        if (waveQueued) {
            waveQueued = false
            LobbyEntrance.wave(avatar)
        }

        if (crouchTicks <= 0) {
            return
        }

        // This is true only on the first crouch tick, because crouchTicks starts at CROUCH_TICKS.
        if (crouchTicks == CROUCH_TICKS) {
            // Stop any running emote before the crouch starts
            (avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
        }
        // After the decrement, the step (CROUCH_TICKS - crouchTicks - 1) / CROUCH_STEP_TICKS runs
        // from 0 to 7; even steps crouch and odd steps stand. For example, crouchTicks 23, 22 and
        // 21 give step 0 and crouch, while 20 to 18 give step 1 and stand. The last tick, at 0,
        // always stands, so four crouches end upright.
        crouchTicks--

        val down = crouchTicks > 0 && (CROUCH_TICKS - crouchTicks - 1) / CROUCH_STEP_TICKS % 2 == 0
        avatar.setPose(if (down) Pose.CROUCHING else Pose.STANDING)
    }

    /**
     * Returns to the idle state; triggeredAt, lastClick and the stored bounds are kept, so the
     * cooldown outlasts a reset.
     */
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
