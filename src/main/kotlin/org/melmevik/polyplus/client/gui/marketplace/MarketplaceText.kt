/*
 * Provides display-text helpers for the marketplace: plural labels for cosmetic types and
 * first-letter capitalisation.
 */
package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val MAX_PAGES = 10

private const val NEW_ROW = 4

private const val NEW_LABEL = "New"

val CosmeticType.pluralName: String
    get() = when (this) {
        // Only these three types get an "s" appended; every other type keeps its display name
        // unchanged.
        CosmeticType.Aura, CosmeticType.Pet, CosmeticType.Emote -> "${displayName}s"
        else -> displayName
    }

/** Capitalises the first letter; the rest is left alone. */
fun String.titled(): String {
    // An empty string is returned as is, because this[0] would throw on it.
    return if (isNotEmpty()) "${this[0].toString().uppercase()}${substring(1)}" else this
}
