/*
 * Orders duo requests by their expiresAt values, so the request that comes first sorts first.
 */
package org.melmevik.polyplus.client.emotes.duo

import kotlin.comparisons.compareValues

class RequestExpiryComparator : Comparator<DuoEmoteState.Request> {
    override fun compare(a: DuoEmoteState.Request, b: DuoEmoteState.Request): Int =
        compareValues(a.expiresAt, b.expiresAt)
}
