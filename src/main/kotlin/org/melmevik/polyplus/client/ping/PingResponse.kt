/*
 * Pairs a sender with their ping reply and a Long time value.
 */
package org.melmevik.polyplus.client.ping

data class PingResponse(
    val from: String,
    val reply: PingReply,
    val at: Long,
)
