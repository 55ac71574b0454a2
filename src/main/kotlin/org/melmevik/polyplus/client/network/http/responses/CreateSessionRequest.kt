package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * this is what the mod sends as part of creating a session.
 */
@Serializable
data class CreateSessionRequest(
	@SerialName("eos_session_id") val eosSessionId: String? = null,
	@SerialName("minecraft_version") val minecraftVersion: String,
	val loader: String
)
