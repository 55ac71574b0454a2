/*
 * Immutable world record with its host person and an accepted flag; build defaults to null.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

data class SocialWorld(
    val id: Int,
    val host: SocialPerson,
    val name: String?,
    val accepted: Boolean,
    val build: String? = null,
)
