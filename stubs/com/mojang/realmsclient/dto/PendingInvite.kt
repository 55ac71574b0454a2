// Stand-in for the Realms client's pending invitation (host library, not rebuilt).
package com.mojang.realmsclient.dto

import java.time.Instant
import java.util.UUID

class PendingInvite(
    @JvmField val invitationId: String,
    @JvmField val realmName: String?,
    @JvmField val realmOwnerName: String?,
    @JvmField val realmOwnerUuid: UUID,
    @JvmField val date: Instant,
) {
    /** Intermediary names of the fields. */
    val field_22580: String get() = invitationId
    val field_22581: String? get() = realmName
    val field_22582: String? get() = realmOwnerName
    val field_22583: UUID get() = realmOwnerUuid
    val field_22584: Instant get() = date

    /** The realm owner's name and id as 004 RealmsBody's invite rows read them. */
    val worldOwnerName: String? get() = realmOwnerName
    val worldOwnerUuid: UUID get() = realmOwnerUuid
}
