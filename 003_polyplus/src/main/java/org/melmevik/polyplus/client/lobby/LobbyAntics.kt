package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.class_1109
import net.minecraft.class_1113
import net.minecraft.class_310
import net.minecraft.class_3417
import net.minecraft.class_4050
import net.minecraft.class_4587
import org.joml.Quaternionf
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.utils.Easing
import org.melmevik.polyplus.client.utils.rotateBy

/**
 * The lobby's secrets.
 *
 * The Konami code chimes, spins the host and slides the sky to golden hour for a few seconds;
 * clicking the host three times quickly makes it wave, eight times makes it crouch on and off.
 *
 * Clicks are matched against the host's screen rect recorded by the renderer.
 */
@StabilityInferred(parameters = 1)
object LobbyAntics {

    /** GLFW_KEY_UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, B, A. */
    private val CODE = intArrayOf(265, 265, 264, 264, 263, 262, 263, 262, 66, 65)

    /** Times of day with a golden sky; the sky slides to the nearest one. */
    private val GOLDEN_CLOCKS = longArrayOf(12_800L, 23_200L)

    /** Nanoseconds in a second. */
    private const val NANOS = 1.0e9
    private const val DAY_TICKS = 24_000L
    private const val HALF_DAY = 12_000L

    /** Length of the spin. */
    private const val SPIN_SECONDS = 1.0
    private const val GOLDEN_SECONDS = 6.0
    private const val SWEEP_SECONDS = 1.4
    private const val COOLDOWN_SECONDS = 10.0
    private const val CHIME_PITCH = 1.6f
    private const val CHIME_VOLUME = 0.2f

    /** A click landing this close to the last counts as one of a rhythm. */
    private const val CLICK_GAP_SECONDS = 0.5
    /** Clicks in a row that make the host wave. */
    private const val WAVE_CLICKS = 3
    /** Clicks in a row that start the crouch flicker, and ticks per crouch or stand. */
    private const val CROUCH_CLICKS = 8
    private const val CROUCH_STEP_TICKS = 3
    private const val CROUCH_TICKS = CROUCH_CLICKS * CROUCH_STEP_TICKS

    const val HALF_WIDTH = 0.4

    /**
     * How many keys of [CODE] have matched so far, and the index of the next expected key.
     */
    private var typed = 0
    /**
     * For these instants, 0 means unset.
     */
    private var triggeredAt = 0L
    private var goldenAt = 0L
    private var spinAt = 0L
    /** Entity id of the host the rect and the spin belong to, -1 for none. */
    private var avatarId = -1
    /** [-1, 1] span of the host's skin on screen. */
    private var centerX = 0f
    private var halfWidth = 0f
    private var bottom = 0f
    private var top = 0f
    private var lastClick = 0L
    private var streak = 0
    /** A triple click waves on the next tick. */
    private var waveQueued = false
    /** Ticks left of the crouch flicker. */
    private var crouchTicks = 0

    /** Seconds between two recorded instants. */
    private fun since(start: Long, now: Long = System.nanoTime()) = (now - start) / NANOS

    /** Only while the lobby shows, its reveal has started and no intro plays. */
    private fun ready() = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /** A key press, counted toward the code only when [calm]. */
    fun key(key: Int, calm: Boolean) {
        // A press that isn't calm, or comes while the lobby isn't ready, drops all progress.
        if (!calm || !ready()) {
            typed = 0
            return
        }
        // A stray UP restarts at 1. When UP UP has matched, a third UP keeps 2, because the last
        // two presses still begin the code.
        typed = if (key == CODE[typed]) typed + 1 else if (key == CODE[0]) 1.let { if (typed == 2) 2 else it } else 0
        if (typed < CODE.size) return
        typed = 0
        val now = System.nanoTime()
        // For 10 s after a trigger, a completed code is used up without effect.
        if (triggeredAt != 0L && since(triggeredAt, now) < COOLDOWN_SECONDS) return
        triggeredAt = now
        goldenAt = now
        // Under reduced motion there is no spin, but the golden sky still runs.
        spinAt = if (Motion.reduced) 0L else now
        chime()
    }

    private fun chime() {
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_4757(class_3417.field_14709, CHIME_PITCH, CHIME_VOLUME),
        )
    }

    /** The time of day to show: during golden hour, shifted the short way toward the nearest golden clock. */
    fun clock(real: Long): Long {
        if (goldenAt == 0L) return real
        val elapsed = since(goldenAt)
        if (elapsed >= GOLDEN_SECONDS) {
            goldenAt = 0L
            return real
        }
        // Under reduced motion the sky holds gold for the whole time instead of sweeping into it.
        val weight = when {
            Motion.reduced -> 1.0
            elapsed < SWEEP_SECONDS -> Easing.smoothstep(elapsed / SWEEP_SECONDS)
            // 4.6 is 6.0 minus 1.4, so the fade back mirrors the sweep in over the last 1.4 s.
            elapsed > 4.6 -> Easing.smoothstep((GOLDEN_SECONDS - elapsed) / SWEEP_SECONDS)
            else -> 1.0
        }
        // Signed shortest offset within [-12000, 12000). For real 1000, 23200 gives -1800 and
        // 12800 gives 11800. The result goes back 1800 ticks, wrapping to 23200.
        val shift = GOLDEN_CLOCKS.map { Math.floorMod(it - real + HALF_DAY, DAY_TICKS) - HALF_DAY }
            .minBy { kotlin.math.abs(it) }
        return Math.floorMod(real + (shift * weight).toLong(), DAY_TICKS)
    }

    private fun spinAngle(entityId: Int): Float {
        // Only the entity whose rect was last recorded spins.
        if (spinAt == 0L || entityId != avatarId) return 0f
        val progress = since(spinAt) / SPIN_SECONDS
        if (progress >= 1.0) {
            spinAt = 0L
            return 0f
        }
        // Ends at a full turn, matching no rotation, so nothing jumps when it stops.
        return (Easing.smoothstep(progress) * 2.0 * Math.PI).toFloat()
    }

    /** Turns the host one full turn around its vertical axis while a spin plays. */
    @JvmStatic
    fun spin(entityId: Int, poseStack: class_4587) {
        val angle = spinAngle(entityId)
        if (angle != 0f) Quaternionf().rotationY(angle).let(poseStack::rotateBy)
    }

    /** Records where the host was drawn on screen, in [-1, 1] coordinates, for matching clicks. */
    fun sight(avatar: LobbyAvatar, feetX: Double, feetY: Double, headX: Double, headY: Double, sideX: Double) {
        avatarId = avatar.`method_5628`()
        centerX = ((feetX + headX) / 2).toFloat()
        // Half the horizontal distance from the side point to the midpoint of feet and head.
        halfWidth = kotlin.math.abs(sideX - (feetX + headX) / 2).toFloat()
        // Min and max keep the rect valid whichever way feet and head project.
        bottom = minOf(feetY, headY).toFloat()
        top = maxOf(feetY, headY).toFloat()
    }

    /** Forgets the host's rect. */
    fun lose() {
        avatarId = -1
    }

    /**
     * A left click: whether it lands on the skin, and if so the tally of the rhythm it continues.
     * [x] and [y] arrive in [0, 1] of the screen's size.
     */
    fun click(x: Double, y: Double): Boolean {
        if (avatarId < 0 || !ready()) return false
        // Screen y grows downward and NDC y grows upward: y = 0.25 maps to 0.5.
        val ndcX = x * 2 - 1
        val ndcY = 1 - y * 2
        if (kotlin.math.abs(ndcX - centerX) > halfWidth || ndcY < bottom || ndcY > top) return false
        // While crouching, clicks on the host are taken but not counted.
        if (crouchTicks > 0) return true
        val now = System.nanoTime()
        // A gap over 0.5 s starts a new rhythm.
        if (lastClick == 0L || since(lastClick, now) > CLICK_GAP_SECONDS) streak = 0
        lastClick = now
        streak++
        when (streak) {
            // Only exactly 3 queues a wave. The eighth click cancels it and restarts the count.
            WAVE_CLICKS -> waveQueued = true
            CROUCH_CLICKS -> {
                streak = 0
                waveQueued = false
                crouchTicks = CROUCH_TICKS
            }
        }
        return true
    }

    /** Plays a queued wave and steps the crouch flicker. */
    fun tick(avatar: LobbyAvatar?) {
        // Without a host, a pending wave and flicker are dropped rather than kept.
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
        // Stop any emote before the flicker starts.
        if (crouchTicks == CROUCH_TICKS) (avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
        crouchTicks--
        // Alternate crouching and standing every few ticks, ending stood.
        val down = crouchTicks > 0 && ((CROUCH_TICKS - crouchTicks - 1) / CROUCH_STEP_TICKS) % 2 == 0
        avatar.`method_18380`(if (down) class_4050.field_18081 else class_4050.field_18076)
    }

    /** Clears the secrets' state. */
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
