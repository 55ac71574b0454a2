package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.PartyInvite

/** A pending party invite with its resolved host. */
data class SocialPartyInvite(val invite: PartyInvite, val host: SocialPerson)
