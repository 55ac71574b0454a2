/*
 * Pairs each duo request setting with the server's SharedEmotePrivacy value, and of() maps a
 * server value back to a setting.
 */
package org.melmevik.polyplus.client.emotes.duo

import org.melmevik.polyplus.client.network.http.responses.SharedEmotePrivacy

/**
 * Who a duo emote request may come from.
 *
 * @property privacy The matching server privacy value.
 */
enum class DuoEmoteRequests(internal val privacy: SharedEmotePrivacy) {
    EVERYONE(SharedEmotePrivacy.Everyone),
    FRIENDS(SharedEmotePrivacy.Friends),
    NOBODY(SharedEmotePrivacy.Nobody),
    ;

    /**
     * The lookup returns the first entry, in declaration order, whose privacy equals the argument.
     */
    companion object {
        /** Falls back to [EVERYONE] when no entry matches. */
        fun of(privacy: SharedEmotePrivacy): DuoEmoteRequests = entries.firstOrNull { it.privacy == privacy } ?: EVERYONE
    }
}
