/*
 * Serializable body with one flag, named leave_current in JSON, which defaults to false when
 * omitted.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartyAcceptRequest(
    @SerialName("leave_current")
    val leaveCurrent: Boolean = false
)
