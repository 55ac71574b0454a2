/*
 * Builds the fixed strings and small formatted labels that a party card shows, kept together in
 * one object.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

/** Every label a party card puts on screen. */
object PartyCardText {
    /** The version the join needs, if known. */
    fun needs(version: String?): String =
        if (version != null) "Needs Minecraft $version" else "Needs another Minecraft version"

    /**
     * The name Sam gives "Sam's world".
     */
    fun world(name: String): String = "$name's world"

    /**
     * The size goes in as given, so 3 reads "3 of 8".
     */
    fun partySize(size: Int): String = "$size of 8"

    const val WANTS_TO_JOIN = "Wants to join your world"

    const val JOIN = "Join"
    const val JOIN_PARTY = "Join party"

    const val CHECKING = "Checking..."

    /** Answering a join request. */
    const val ALLOW = "Allow"
    const val DENY = "Deny"
    const val DECLINE = "Decline"
    const val RESPOND = "Respond"

    const val DISMISS = "Dismiss"
}
