package org.melmevik.polyplus.client.privacy

/**
 * Kotlin objects initialise on first access, so warmUp forces that load early.
 */
object RichTextPrivacy {
    // No-op; calling it only makes sure the object is loaded.
    fun warmUp() {}
}
