package org.melmevik.polyplus.client.network.http.responses

import org.melmevik.polyplus.libs.serialization.Serializable

/**
 * request object for create group api
 */
@Serializable
data class CreateGroupRequest(
	val name: String,
	val members: List<String> = emptyList()
)
