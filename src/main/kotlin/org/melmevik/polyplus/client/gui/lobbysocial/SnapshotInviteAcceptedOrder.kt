/*
 * Orders invites so non-accepted ones come before accepted ones, because false compares below
 * true.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.SessionInvite

internal class SnapshotInviteAcceptedOrder : Comparator<SessionInvite> {
    override fun compare(a: SessionInvite, b: SessionInvite): Int =
        compareValues(a.status == "accepted", b.status == "accepted")
}
