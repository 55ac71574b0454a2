/*
 * Holds a member's location, voice and scene; fields missing when decoding take defaults, with
 * scene left null.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class MemberState(
    val location: MemberLocation = MemberLocation(),
    val voice: MemberVoice = MemberVoice(),
    val scene: MemberScene? = null
)
