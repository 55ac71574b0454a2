/*
 * Carries what one party row needs to draw a player: identity, self and leader flags, optional
 * member data and state, a detail line, and voice flags.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.PartyMember

class PartyCell(
    val id: String,
    val name: String,
    val self: Boolean,
    val leader: Boolean,
    val member: PartyMember?,
    val state: MemberState?,
    val detail: String,
    val speaking: Boolean,
    val muted: Boolean,
)
