/*
 * Holds one social thread's display data as an immutable value with copy and equality.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

/**
 * When omitted, brief takes the value passed as preview, clock stays null, and party is false.
 */
data class SocialThread(
    val id: Int,
    val title: String,
    val people: List<SocialPerson>,
    val group: Boolean,
    val preview: String?,
    val time: String?,
    val unread: Boolean,
    val special: Boolean,
    val responded: Boolean,
    val clock: String? = null,
    val brief: String? = preview,
    val party: Boolean = false,
)
