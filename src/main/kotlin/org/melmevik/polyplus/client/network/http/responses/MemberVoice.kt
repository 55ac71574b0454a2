package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Voice state of a member.
 *
 * - [inVoice] is true while the member is in voice.
 * - [muted] / [deafened] are the member's mute and deafen flags.
 * - [micBlocked] is true while the member's microphone is blocked.
 * - [capabilities] is the list of voice transports available to the member.
 * - [transport] is the member's voice transport, or null when there is none.
 */
@Serializable
data class MemberVoice(
    @SerialName("in_voice")
    val inVoice: Boolean = false,
    val muted: Boolean = false,
    val deafened: Boolean = false,
    @SerialName("mic_blocked")
    val micBlocked: Boolean = false,
    val capabilities: List<VoiceTransport> = emptyList(),
    val transport: VoiceTransport? = null,
)
