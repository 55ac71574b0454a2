package org.melmevik.polyplus.client.gui.lobbysocial

import java.util.UUID

/** Display model for a person on the Social page. */
data class SocialPerson(
    val id: String,
    val name: String,
    val seed: UUID,
    val realSkin: Boolean,
    val online: Boolean,
    /** Current activity; when null, [status] falls back to the online state. */
    val activity: String? = null,
    /** Whether this person already holds an invite to the current world. */
    val worldInvited: Boolean = false,
    /** When this friendship was confirmed; null if unknown. */
    val since: String? = null,
    /** Whether presence is authoritatively resolved. */
    val presenceKnown: Boolean = true,
    /** Whether we've already sent them a party invite that hasn't been acted on. */
    val pendingInvite: Boolean = false,
) {
    /**
     * A non-null activity is shown even when offline, and [presenceKnown] does not affect this
     * text.
     */
    val status get() = activity ?: if (online) "Online" else "Offline"
}
