/*
 * Decides whether an emote's model load retries and how its wheel slot draws. retry needs more
 * than one attempt left; then it retries on a changed revision, or on the same revision only if
 * that revision loaded before. So attemptsLeft 1 never retries, and attemptsLeft 3 with an
 * unchanged, never-loaded revision does not retry either.
 */
package org.melmevik.polyplus.client.emotes

import org.melmevik.polyplus.client.cosmetics.EmoteRevision

/** The retry policy for loading an emote's models, and how an emote draws its wheel slot. */
object EmoteLoads {
    /**
     * Whether a slot whose load [attempted] one revision should retry for [current], with
     * [attemptsLeft] tries left. A different revision retries; the same one only when it has
     * [loaded] before.
     */
    fun retry(
        attempted: EmoteRevision?,
        current: EmoteRevision?,
        loaded: Boolean,
        attemptsLeft: Int,
    ): Boolean = attemptsLeft > 1 && (loaded || attempted != current)

    /** How a wheel slot draws. */
    enum class WheelSlot {
        /** Holds no emote. */
        Empty,

        /** Held and still loading. */
        Loading,

        /** Held but neither ready nor loading. */
        Unloaded,

        /** Ready solo emote. */
        Solo,

        /** Ready duo emote. */
        Duo,
    }

    /**
     * The slot an emote draws: empty when none is [defined], loading or unloaded until its models
     * are [ready], then duo or solo.
     */
    fun wheelSlot(
        defined: Boolean,
        ready: Boolean,
        loading: Boolean,
        duo: Boolean,
    ): WheelSlot = when {
        // Order matters: undefined wins over everything, and readiness is checked before duo, so a
        // duo that is not ready draws Loading or Unloaded.
        !defined -> WheelSlot.Empty
        !ready && loading -> WheelSlot.Loading
        !ready -> WheelSlot.Unloaded
        duo -> WheelSlot.Duo
        else -> WheelSlot.Solo
    }
}
