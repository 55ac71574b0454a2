package org.melmevik.polyplus.client.gui.lobbysocial

/** A pending friend request; [incoming] tells whether it was sent to us or by us. */
data class SocialRequest(val id: Int, val person: SocialPerson, val incoming: Boolean)
