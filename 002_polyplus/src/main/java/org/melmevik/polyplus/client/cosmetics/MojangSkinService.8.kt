package org.melmevik.polyplus.client.cosmetics

import com.google.common.hash.Hashing
import java.util.UUID
import kotlinx.serialization.Serializable

object MojangSkinService {

    @Serializable
    private data class ServicesSkin(
        val state: String = "",
        val url: String = "",
        val variant: String = "",
    )

    @Serializable
    private data class SessionProfile(
        val properties: List<ProfileProperty> = emptyList(),
    )

    internal class SkinOverride(
        val owner: UUID,
        val skin: MojangSkin,
        stale: Set<String>,
        val uploadedAt: Long = System.currentTimeMillis(),
    ) {
        /**
         * The current texture hash is removed, so it never counts as stale; a null hash removes
         * nothing.
         */
        val stale: Set<String> = stale - setOfNotNull(skin.textureHash)

        // Each hash may be registered as a skin path under itself or under its SHA-1.
        val replaceablePaths: Set<String> = (this.stale + setOfNotNull(skin.textureHash)).flatMapTo(HashSet()) {
            // hashUnencodedChars feeds each char as two bytes, so this differs from the SHA-1 of
            // the string's UTF-8 bytes.
            listOf("minecraft:skins/$it", "minecraft:skins/" + Hashing.sha1().hashUnencodedChars(it))
        }
    }
}
