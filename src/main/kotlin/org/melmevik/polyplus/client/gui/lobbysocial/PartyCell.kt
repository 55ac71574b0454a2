package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.VoiceLink

/**
 * One thing with a name and some voice controls: us, or someone in the party.
 */
class PartyCell(
    val id: String,
    val name: String,
    val self: Boolean,
    val leader: Boolean,
    val member: PartyMember?,
    val state: MemberState?,
    /** What the card says under the name. */
    val detail: String,
    val speaking: Boolean,
    val muted: Boolean,
    val link: VoiceLink? = null,
)
