/*
 * Holds the fixed English labels shown on party cards, plus small builders for the labels that
 * embed a value.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

object PartyCardText {
    const val DISMISS = "Dismiss"
    const val JOIN = "Join"
    const val JOIN_PARTY = "Join party"
    const val DECLINE = "Decline"
    const val CHECKING = "Checking..."
    const val ALLOW = "Allow"
    const val DENY = "Deny"
    const val WANTS_TO_JOIN = "Wants to join your world"

    /**
     * A null version falls back to a generic message, so callers can pass an unknown version
     * straight through.
     */
    fun needs(version: String?): String = version?.let { "Needs Minecraft $it" } ?: "Needs another Minecraft version"
    fun world(name: String): String = "$name's world"
    fun partySize(size: Int): String = "$size of 8"
}
