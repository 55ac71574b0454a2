/*
 * Describes a party's voice setup; absent fields decode as no room name, P2p transport and RTC
 * unavailable.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartyVoiceInfo(
    @SerialName("room_name")
    val roomName: String? = null,
    val transport: VoiceTransport = VoiceTransport.P2p,
    @SerialName("rtc_available")
    val rtcAvailable: Boolean = false,
)
