package org.melmevik.polyplus.client.featured

import kotlinx.serialization.Serializable

/** A server the backend features in the multiplayer lists. */
@Serializable
data class FeaturedServer(val id: String, val name: String, val address: String)

/**
 * One spelling for every way of writing the same server address: trimmed, lower case, without a
 * trailing dot on the host and without the default port 25565.
 */
fun normalizeServerAddress(address: String): String {
    val trimmed = address.trim().lowercase()
    val host = trimmed.removeSuffix(":$DEFAULT_PORT")
    return host.removeSuffix(".")
}

private const val DEFAULT_PORT = 25565
