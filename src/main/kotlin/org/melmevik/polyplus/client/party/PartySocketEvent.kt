package org.melmevik.polyplus.client.party

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.PartyInviteStatus
import org.melmevik.polyplus.client.network.http.responses.PartyLeftReason

/** A party change the backend pushes on the websocket; PolyConnection posts each one it reads. */
@Serializable
sealed class PartySocketEvent : Event {
    /** The party as it now is (null: the player is in none). */
    @Serializable
    @SerialName("party_updated")
    class Updated(val party: Party?) : PartySocketEvent()

    @Serializable
    @SerialName("party_member_state_changed")
    class MemberStateChanged(@SerialName("party_id") val partyId: String, val player: String, val state: MemberState) : PartySocketEvent()

    /** This player is out of the party, for [reason]. */
    @Serializable
    @SerialName("party_left")
    class Left(@SerialName("party_id") val partyId: String, val reason: PartyLeftReason) : PartySocketEvent()

    @Serializable
    @SerialName("party_invite_received")
    class InviteReceived(val invite: PartyInvite) : PartySocketEvent()

    @Serializable
    @SerialName("party_invite_updated")
    class InviteUpdated(@SerialName("invite_id") val inviteId: String, val status: PartyInviteStatus) : PartySocketEvent()
}
