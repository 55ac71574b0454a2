package org.melmevik.polyplus.client.gui

/** One transient social-feature action result. */
internal data class SocialToast(
    val id: Long,
    val message: String,
    val success: Boolean = false,
)
