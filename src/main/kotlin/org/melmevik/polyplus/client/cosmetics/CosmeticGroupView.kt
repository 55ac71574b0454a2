/*
 * Bundles one category's display data with its variants; key is built from groupId and grouped
 * together rather than from the id alone.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * A cosmetic category as it is offered for choice, with the variants that
 * belong to it.
 */
data class CosmeticGroupView(
    val groupId: Int,
    val type: CosmeticType,
    val name: String,
    val allowedSlots: List<BodySlot>,
    val variants: List<CosmeticDefinition>,
    /** Whether the category is a group of variants; part of [key]. */
    val grouped: Boolean = false,
) {
    /**
     * Recomputed on every read; because it is declared in the body, the generated equals, hashCode
     * and copy ignore it.
     */
    val key: CosmeticGroupKey get() = CosmeticGroupKey(groupId, grouped)
}
