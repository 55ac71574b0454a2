package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A pending friend request; [player] is the other side (the sender of an incoming one). */
@Serializable
data class FriendRequest(val id: Int, val player: String)
