/*
 * Pairs an emote id with its definition hash and lazily derives a short tag from that hash;
 * equality covers only id and hash.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import java.security.MessageDigest
import java.util.HexFormat

/**
 * An emote's version: its id together with the [hash] of its definition.
 */
data class EmoteRevision(val id: Int, val hash: String) {
    /** Hex of the first [TAG_BYTES] bytes of the SHA-256 of the lowercased [hash]. */
    val tag: String by lazy {
        // Lowercasing first gives hashes that differ only in letter case the same tag.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(hash.lowercase().toByteArray())
        // Only the first 8 digest bytes are kept, so the tag is 16 hex characters.
        HexFormat.of().formatHex(digest, 0, TAG_BYTES)
    }

    companion object {
        private const val TAG_BYTES = 8

        fun of(definition: CosmeticDefinition) = EmoteRevision(definition.id, definition.hash)
    }
}
