/*
 * Extends cosmetic types with a plural display name and strings with capitalisation of their first
 * character.
 */
package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val MAX_PAGES = 10
private const val NEW_ROW = 4

private const val NEW_LABEL = "New"

/**
 * Only Aura, Pet and Emote get an appended s; every other type keeps its displayName.
 */
val CosmeticType.pluralName: String get() = when (this) {
    CosmeticType.Aura, CosmeticType.Pet, CosmeticType.Emote -> "${displayName}s"
    else -> displayName
}

fun String.titled(): String =
    if (isEmpty()) this else replaceFirstChar { it.uppercase() }
