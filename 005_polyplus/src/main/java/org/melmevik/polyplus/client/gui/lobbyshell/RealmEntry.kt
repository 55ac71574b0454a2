/*
 * Models one Realm row and derives its display values from lifecycle state, remaining days,
 * ownership and player count. status and tone both check Expired first, then expiring, so an owned
 * Realm near lapsing overrides the Open or Closed display. status also checks Unset before
 * expiring, but tone has no Unset case.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import java.util.UUID
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.polyplus.client.PolyPlusRecentServers

/** A single Realm on the server list. */
class RealmEntry(
    /** Realm id. */
    val id: Long,
    /** Realm name. */
    val name: String,
    /** Realm description / motd. */
    val motd: String,
    /** Lifecycle state. */
    val state: RealmState,
    /** Days remaining. */
    val daysLeft: Int,
    /** Owner's username; blank when unknown. */
    val owner: String,
    /** Owner's uuid, if known. */
    val ownerId: UUID?,
    /** True when you own this Realm — flagged with the "Your realm" label. */
    val mine: Boolean,
    /** Players currently on; null when unknown. */
    val online: Int?,
    /** Warning text, if any. */
    val warning: String?,
    internal val handle: Any,
) {
    val key: String get() = PolyPlusRecentServers.realmKey(id)

    /**
     * Only Open and Closed Realms can be joined. Expired and Unset ones cannot.
     */
    val joinable: Boolean get() = state == RealmState.Open || state == RealmState.Closed

    /** Owned, not expired, and at most [EXPIRY_WARNING_DAYS] days from lapsing. */
    val expiring: Boolean
        get() = mine && state != RealmState.Expired && daysLeft in 0..EXPIRY_WARNING_DAYS

    val status: String
        get() =
            when {
                state == RealmState.Expired -> "Expired"
                state == RealmState.Unset -> "Not set up"
                // daysLeft 1 gives "1 day left". Because the range starts at 0, daysLeft 0 gives
                // "0 days left".
                expiring -> if (daysLeft == 1) "1 day left" else "$daysLeft days left"
                state == RealmState.Closed -> "Closed"
                else -> "Open"
            }

    val tone: BadgeTone
        get() =
            when {
                state == RealmState.Expired -> BadgeTone.Danger
                expiring -> BadgeTone.Warning
                // An Unset or Closed Realm that is not expiring falls through to Neutral.
                state == RealmState.Open -> BadgeTone.Success
                else -> BadgeTone.Neutral
            }

    /**
     * A blank owner on someone else's Realm, or a null or zero player count, drops that part. The
     * result can be an empty string. For example, owner "builder" with 3 online gives "By builder
     * · 3 online".
     */
    val detail: String
        get() =
            listOfNotNull(
                when {
                    mine -> "Your realm"
                    owner.isNotBlank() -> "By $owner"
                    else -> null
                },
                online?.takeIf { it > 0 }?.let { "$it online" },
            ).joinToString(" · ")

    private companion object {
        // The bound is inclusive, so 7 days left counts as expiring and 8 does not.
        const val EXPIRY_WARNING_DAYS = 7
    }
}
