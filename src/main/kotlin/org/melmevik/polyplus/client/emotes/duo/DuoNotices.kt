/*
 * Turns how a duo request ended into text for the player. duoNotice picks a message from the
 * result together with the request's incoming and accepted flags. othersWaiting builds the line
 * about further players who asked at the same time. Both return null when there is nothing to
 * show, so a caller treats null as no notice.
 */
package org.melmevik.polyplus.client.emotes.duo

import org.melmevik.polyplus.client.network.http.responses.SharedEmoteResult

// the notice shown when a duo request ends with this result;
// null means there is nothing to show
fun duoNotice(
    request: DuoEmoteState.Request,
    result: SharedEmoteResult?,
    name: String,
    shown: Boolean,
): String? {
    val notice = when (result) {
        // Declining someone else's ask needs no notice, so only the side that sent the request
        // hears the refusal.
        SharedEmoteResult.Declined -> if (request.incoming) null else "$name said no"
        // the request's own fields say whether it ran out unanswered
        // or after being accepted
        SharedEmoteResult.Expired -> when {
            request.accepted && request.incoming -> "You didn't reach the marker in time"
            request.accepted -> "$name didn't reach the marker in time"
            // An incoming ask that lapsed before you accepted it ends silently; only an outgoing
            // one reports that nobody answered.
            request.incoming -> null
            else -> "$name didn't answer"
        }
        // an incoming request that was never accepted nor shown has
        // nothing to take back
        SharedEmoteResult.Cancelled ->
            if (request.incoming && !request.accepted && !shown) null
            else "The duo emote was cancelled"
        else -> null
    }
    return notice
}

// the line that says somebody else is waiting too: its name, how many
// after it, and the time left to answer
fun othersWaiting(names: List<String>, secondsLeft: Int): String? = when (names.size) {
    0 -> null
    1 -> "${names[0]} also asked you ($secondsLeft" + "s)"
    // The first name stays and the rest are counted, so the names [A, B] with 12 seconds left give
    // "A and 1 other also asked you (12s)".
    2 -> "${names[0]} and 1 other also asked you ($secondsLeft" + "s)"
    else -> "${names[0]} and ${names.size - 1} others also asked you ($secondsLeft" + "s)"
}
