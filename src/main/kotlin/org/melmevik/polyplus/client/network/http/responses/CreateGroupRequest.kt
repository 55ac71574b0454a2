package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/**
 * request object for create group api
 */
@Serializable
data class CreateGroupRequest(
	val name: String,
	val members: List<String> = emptyList()
)
