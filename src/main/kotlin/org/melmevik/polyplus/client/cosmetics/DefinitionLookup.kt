/*
 * Pure helpers that reconcile a server cosmetic listing with the ids a player owns and the ids
 * known locally. Each returns a new collection or flag. mergeGroupVariants keeps the public
 * listing's order and inserts owned variants around it.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupResponse
import org.melmevik.polyplus.client.network.http.responses.CosmeticList
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Resolves the requested definitions from a list that may contain groups and variants, flattening
 * the two levels to the definitions themselves. Emotes and unknown types are left out.
 */
fun requestedDefinitions(
    list: CosmeticList,
    wanted: Set<Int>,
): List<CosmeticDefinition> =
    list.contents
        .filter { it.type != CosmeticType.Unknown && it.type != CosmeticType.Emote }
        .flatMap(CosmeticGroupResponse::flatten)
        .filter { it.id in wanted }

/**
 * The owned cosmetic ids that are neither in the listing nor known locally.
 */
fun missingFromListing(
    owned: Set<Int>,
    listed: Set<Int>,
    local: Set<Int>,
): Set<Int> = owned - listed - local

/**
 * Whether a single-definition request status (404 or 405) means the route is absent.
 */
fun definitionRouteMissing(status: Int?): Boolean = status == 404 || status == 405

/**
 * Merges the owned variant ids into the public listing while keeping its order. Each owned id the
 * listing lacks is placed right after the owned id before it; ids that come before any listed one
 * are put ahead of the first listed id, or appended at the end if no owned id is listed.
 */
fun mergeGroupVariants(
    `public`: List<Int>,
    owned: List<Int>,
): List<Int> {
    // Example: public [A,B] and owned [x,B,y]. x is orphaned, B puts x just before it to give
    // [A,x,B] with anchor 2, and y then gives [A,x,B,y].
    val merged = `public`.toMutableList()
    val listed = `public`.toHashSet()
    val orphaned = ArrayList<Int>()
    var anchor = -1
    owned.forEach { id ->
        if (id in listed) {
            if (anchor < 0 && orphaned.isNotEmpty()) {
                // The index is looked up in merged because earlier inserts shift positions.
                merged.addAll(merged.indexOf(id), orphaned)
                listed.addAll(orphaned)
                orphaned.clear()
            }
            anchor = merged.indexOf(id)
        } else if (anchor >= 0) {
            // The pre-increment lets consecutive unlisted ids keep their owned order after the
            // anchor.
            merged.add(++anchor, id)
            listed.add(id)
        } else if (id !in orphaned) {
            orphaned.add(id)
        }
    }
    // Orphans are left here only if no owned id was ever listed.
    merged.addAll(orphaned)
    return merged
}
