package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.polyplus.client.PolyPlusRecentServers
import java.util.UUID

/**
 * One row in the shell's realm list. The original realm [handle] rides along so later realm actions
 * don't need a second lookup.
 */
class RealmEntry(
    val id: Long,
    val name: String,
    val motd: String,
    val state: RealmState,
    val daysLeft: Int,
    val owner: String,
    /** The realm owner's UUID, when known. */
    val ownerId: UUID?,
    val mine: Boolean,
    /** Players currently online, when known; read by the detail line. */
    val online: Int?,
    /** A warning to show for this realm, or null when nothing is amiss. */
    val warning: String?,
    internal val handle: Any,
) {
    /** Stable identity, built by [PolyPlusRecentServers.realmKey]. */
    val key: String get() = PolyPlusRecentServers.realmKey(id)

    /**
     * Only Open and Closed realms can be joined; Expired and Unset realms cannot.
     */
    val joinable: Boolean get() = state == RealmState.Open || state == RealmState.Closed

    /** Near-expiry warning fires for your own realms inside [EXPIRY_WARNING_DAYS] days. */
    val expiring: Boolean get() = mine && state != RealmState.Expired && daysLeft in 0..EXPIRY_WARNING_DAYS

    /** The plain-English status line: "Open", "Closed", "Expired", "Not set up", or the expiry window. */
    val status: String
        get() = when {
            state == RealmState.Expired -> "Expired"
            state == RealmState.Unset -> "Not set up"
            // This check comes before Closed, so your own closed realm near expiry shows its days
            // left instead of "Closed". A daysLeft of 0 reads "0 days left".
            expiring -> if (daysLeft == 1) "1 day left" else "$daysLeft days left"
            state == RealmState.Closed -> "Closed"
            else -> "Open"
        }

    /** Status-pill tone. */
    val tone: BadgeTone
        get() = when {
            // Expired outranks everything. Next, expiring turns your own Open or Closed realm
            // Warning, so Success means open and not near expiry. Closed and Unset fall through to
            // Neutral.
            state == RealmState.Expired -> BadgeTone.Danger
            expiring -> BadgeTone.Warning
            state == RealmState.Open -> BadgeTone.Success
            else -> BadgeTone.Neutral
        }

    /** The owner·online detail line, sparse-joined so a missing part drops out cleanly. */
    val detail: String
        get() = listOfNotNull(
            if (mine) "Your realm" else owner.takeIf { it.isNotBlank() }?.let { "By $it" },
            online?.takeIf { it > 0 }?.let { "$it online" },
        ).joinToString(" · ")

    /**
     * The window is inclusive, 0..7. A negative daysLeft never warns.
     */
    private companion object {
        /** Warn at 7 days or fewer. */
        const val EXPIRY_WARNING_DAYS = 7
    }
}
