/*
 * Serializable snapshot of a member's location, voice and optional scene.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/**
 * Defaults fill fields absent during decoding; scene stays null.
 */
@Serializable
data class MemberState(
    val location: MemberLocation = MemberLocation(),
    val voice: MemberVoice = MemberVoice(),
    val scene: MemberScene? = null
)
