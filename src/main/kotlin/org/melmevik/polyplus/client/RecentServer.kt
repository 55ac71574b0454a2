/*
 * A serializable entry for a recently joined server or realm.
 */
package org.melmevik.polyplus.client

import kotlinx.serialization.Serializable

@Serializable
data class RecentServer(
    val name: String,
    val ip: String,
    val lastPlayed: Long = 0L,
    val kind: String = "server",
    val realm: Long = 0L,
) {
    /**
     * This is true only for the exact kind "realm", so the default "server" gives false.
     */
    val isRealm: Boolean get() = kind == "realm"
}
