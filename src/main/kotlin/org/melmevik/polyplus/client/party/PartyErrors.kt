/*
 * Turns party API failures into short player-facing messages, keyed first by the server's error
 * code and then by HTTP status, and defines the error code strings as constants.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApiException

object PartyErrors {

    const val ALREADY_IN_PARTY = "already_in_party"
    const val NOT_IN_PARTY = "not_in_party"

    const val TRANSPORT_P2P = "transport_p2p"

    const val EOS_NOT_LINKED = "eos_not_linked"

    const val VOICE_UNAVAILABLE = "voice_unavailable"

    const val RATE_LIMITED = "rate_limited"

    /**
     * TRANSPORT_P2P has no entry here, so that code falls through to the status mapping in
     * message.
     */
    private val MESSAGES: Map<String, String> = mapOf(
        ALREADY_IN_PARTY to "You're already in a party",
        NOT_IN_PARTY to "You're not in a party",
        "not_leader" to "Only the party leader can do that",
        "member_not_found" to "That player isn't in your party",
        "cannot_kick_self" to "You can't remove yourself",
        "not_allowed_to_invite" to "Only the party leader can invite",
        "not_friends" to "You can only invite friends",
        "blocked" to "You can't invite that player",
        "already_member" to "They're already in your party",
        "already_invited" to "You already invited them",
        "party_full" to "The party is full",
        "invite_not_found" to "That invite is gone",
        "invite_expired" to "That invite has expired",
        EOS_NOT_LINKED to "Voice isn't ready yet. Try again in a moment",
        VOICE_UNAVAILABLE to "Voice is unavailable right now",
        RATE_LIMITED to "Too many tries. Wait a moment",
        "session_not_found" to "That world has closed",
        "own_session" to "That's your own world",
        "host_not_in_party" to "The host isn't in your party",
        "host_offline" to "The host is offline",
        "already_in_session" to "You're already in that world",
        "already_invited_to_session" to "You already have an invite to that world",
        "join_request_pending" to "You already asked to join",
        "join_request_not_found" to "That join request is gone",
        "not_host" to "Only the host can do that",
    )

    /**
     * A known code wins: status 404 with code "party_full" shows "The party is full", while 404
     * with an unknown or null code shows the not-in-party text. Errors that are not
     * PartyApiException, and other statuses, return fallback.
     */
    fun message(error: Throwable, fallback: String): String {
        if (error is PartyApiException) {
            error.code?.let { code -> MESSAGES[code]?.let { return it } }
            return when (error.status) {
                401, 403 -> "You can't do that"
                404 -> MESSAGES.getValue(NOT_IN_PARTY)
                429 -> MESSAGES.getValue(RATE_LIMITED)
                else -> fallback
            }
        }
        return fallback
    }

    /**
     * Null for any error that is not a PartyApiException, and also when the exception carries no
     * code.
     */
    fun code(error: Throwable): String? = (error as? PartyApiException)?.code
}
