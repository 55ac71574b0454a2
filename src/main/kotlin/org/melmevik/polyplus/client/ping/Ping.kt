/*
 * Holds one ping: its sender, kind, dimension and position, an optional target and label, send and
 * expiry times, and its replies, which are empty by default.
 */
package org.melmevik.polyplus.client.ping

data class Ping(
    val id: String,
    val from: String,
    val own: Boolean,
    val kind: PingKind,
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val target: PingTarget?,
    val label: String?,
    val sentAt: Long,
    val expiresAt: Long,
    val replies: List<PingResponse> = emptyList(),
)
