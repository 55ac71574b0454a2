/*
 * plan turns four flags into one of three ways to stop, and stopsSolo says whether the solo emote
 * must end as well.
 */
package org.melmevik.polyplus.client.emotes.duo

// how a duo emote is stopped: shared while a session or requests are
// open, quiet when the marker or the ask was cancelled, otherwise solo
enum class DuoStop {
    Shared,
    Quiet,
    Solo;

    companion object {
        fun plan(markerCancelled: Boolean, inSession: Boolean, requestsOpen: Boolean, askCancelled: Boolean) = when {
            // An open session or open requests outrank any cancellation, so all four flags true
            // still give Shared.
            inSession || requestsOpen -> Shared
            // Solo is left only when nothing is open and nothing was cancelled.
            markerCancelled || askCancelled -> Quiet
            else -> Solo
        }

        // whether the solo emote has to stop as well
        fun stopsSolo(plan: DuoStop, soloPlaying: Boolean) = plan == Solo || soloPlaying
    }
}
