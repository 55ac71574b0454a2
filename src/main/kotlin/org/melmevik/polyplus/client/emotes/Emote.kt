/*
 * Holds one emote's playback settings around an EmoteScene and answers per-player questions from
 * them. A seat maps through roleIndex to an index into roles, and that index feeds roleSeconds,
 * roleLoops and roleDelay, whose results roleDone combines to tell when that role's play has
 * ended. restrains checks a PlayerSignalRecord against the allow flags to decide whether the emote
 * is cut. clip chooses between mainClip and fallbackClip from the requirement and anchoring. Every
 * property is a val, so these answers depend only on the arguments.
 */
package org.melmevik.polyplus.client.emotes

import net.minecraft.class_2960
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.emotes.playback.EmoteScene
import kotlin.math.abs

/** A prepared [EmoteScene] with the status, loop policy, and roles attached to it. */
class Emote(
    /** The id of this emote. */
    val id: class_2960,
    /** The animation scene this emote plays. */
    internal val scene: EmoteScene,
    /** Whether vanilla animation can influence the puppet pose instead of the clips replacing it. */
    val allowsVanillaPose: Boolean,
    /** Length in seconds. */
    val lengthSeconds: Float = 0f,
    /** The roles of this emote; two or more make it a duo. */
    val roles: List<EmoteMark> = emptyList(),
    /** Whether this emote's clip repeats. */
    val loops: Boolean = false,
    /** The playback anchor this emote needs; decides which clip variant plays. */
    val requirement: EmoteRequirement = EmoteRequirement.FLOOR,
    /** The clip used when [requirement] cannot hold, or [NO_FALLBACK] when the emote has none. */
    internal val fallbackClip: Int = NO_FALLBACK,
    /** The custom texture this emote animates; null for none. */
    internal val propsTexture: class_2960? = null,
    /** Whether the player may keep walking while this emote plays. */
    internal val allowsWalking: Boolean = false,
    /** The clip index to play normally. */
    internal val mainClip: Int = 0,
    /** Whether the player may keep sprinting while this emote plays. */
    internal val allowsSprinting: Boolean = false,
    /** Whether the player may keep crouching while this emote plays. */
    internal val allowsCrouching: Boolean = false,
    /** Whether the player may keep falling while this emote plays. */
    internal val allowsFalling: Boolean = true,
    /** Whether the player may keep gliding while this emote plays. */
    internal val allowsGliding: Boolean = false,
    /** Whether the player may keep swimming while this emote plays. */
    internal val allowsSwimming: Boolean = false,
    /** Delay in seconds before [mainClip] starts. */
    internal val mainDelay: Float = 0f,
    /** Whether this emote is controlled. */
    internal val controlled: Boolean = false,
) {
    /**
     * Seats are plain ints, and only seats 0 and 1 have ids in ROLE_IDS, so roleIndex can match
     * only these two seats by id.
     */
    companion object {
        /** No fallback clip: the emote has exactly one clip. */
        const val NO_FALLBACK = -1

        /** Seat 0 starts a shared emote; seat 1 follows it. */
        const val INITIATOR = 0
        const val PARTNER = 1

        /** The role ids, in seat order: seat 0 is "a", seat 1 is "b". */
        private val ROLE_IDS = arrayOf("a", "b")

        /**
         * Whether a role's play has finished after [elapsedMs]. A looping role never does. A one-shot one
         * does once its time plus [delay] has run out, and never when its time is not positive or its
         * delay is not finite. [seconds] is the role's own time or the emote's, whichever [roleSeconds] picked.
         */
        fun roleDone(seconds: Float, loops: Boolean, elapsedMs: Long, delay: Float = 0f): Boolean {
            // An infinite delay is caught by the abs test. A NaN delay gets past it, but then
            // yields a NaN time, and elapsedMs compared with NaN is false, so that role is never
            // done either.
            if (loops || seconds <= 0f || abs(delay) > Float.MAX_VALUE) return false
            // A negative delay counts as zero, and the 1000.0 literal makes the sum a Double. For
            // example, seconds 2.5 and delay 0.5 give 3000.0 ms, so elapsedMs 2999 is not done and
            // 3000 is.
            val ms = (delay.coerceAtLeast(0f) + seconds) * 1000.0
            return elapsedMs >= ms
        }
    }

    /** Whether the emote has a fallback clip. */
    val hasFallback: Boolean get() = fallbackClip != NO_FALLBACK

    /** Whether two players play this emote together. Everything else is a solo emote. */
    val isDuo: Boolean get() = roles.size >= 2

    /**
     * The index into [roles] for a player holding [seat]: the role whose id is the seat's id in
     * [ROLE_IDS], or [seat] itself when no role matches.
     */
    internal fun roleIndex(seat: Int): Int {
        // Seats outside 0..1, including negative ones, have no id and skip the search.
        val id = ROLE_IDS.getOrNull(seat)
        val found = if (id != null) roles.indexOfFirst { it.id == id } else -1
        // Example: with roles whose ids are b then a, seat 0 looks for a and gets index 1. With no
        // matching id, seat 0 gets 0 and seat 5 gets 5, which mark then turns into null through
        // getOrNull.
        return if (found >= 0) found else seat
    }

    /** The role for a player holding [seat], or null when there is none. */
    internal fun mark(seat: Int): EmoteMark? = roles.getOrNull(roleIndex(seat))

    /** Length in seconds for one participating role, falling back to the emote's shared length. */
    internal fun roleSeconds(index: Int): Float = roles.getOrNull(index)?.takeIf { it.seconds > 0f }?.seconds
        ?: lengthSeconds

    /** Loop policy for one participating role; a role with its own length uses its own loop setting when set. */
    internal fun roleLoops(index: Int): Boolean {
        val role = roles.getOrNull(index)
        // The positive-seconds test matches the one in roleSeconds and roleDelay, so a role's own
        // loop flag and delay apply only together with its own length. A null role loops value
        // still defers to the emote's setting.
        return if (role != null && role.seconds > 0f) role.loops ?: loops else loops
    }

    /** The hold before one role starts; a role with its own length uses its own delay. */
    internal fun roleDelay(index: Int): Float {
        val role = roles.getOrNull(index)
        return if (role != null && role.seconds > 0f) role.delay else mainDelay
    }

    /** Whether [signals] say the player moved against what this emote allows, so it cuts. */
    internal fun restrains(signals: PlayerSignalRecord): Boolean {
        // Flag 16 is movement; the others are checked against what the emote allows.
        val hasVelocity = signals.flag(16)
        // Because && binds tighter than ||, each allowance forms its own clause. Sprinting cuts
        // only when there is velocity and flag 1 is set, and flag 13 cuts whatever the emote
        // allows.
        return !allowsWalking && hasVelocity ||
            !allowsSprinting && hasVelocity && signals.flag(1) ||
            !allowsCrouching && signals.flag(0) ||
            !allowsFalling && signals.flag(10) ||
            !allowsGliding && signals.flag(8) ||
            !allowsSwimming && signals.flag(2) ||
            signals.flag(13)
    }

    /**
     * The clip that plays for this moment. An anchored emote, a floor emote, or one without a fallback
     * plays its main clip; otherwise its fallback plays.
     */
    internal fun clip(anchored: Boolean): Int = when {
        // Example: a non-FLOOR emote with fallbackClip 2, played while not anchored, returns 2;
        // the same call with anchored true returns mainClip.
        anchored || requirement == EmoteRequirement.FLOOR || !hasFallback -> mainClip
        else -> fallbackClip
    }
}
