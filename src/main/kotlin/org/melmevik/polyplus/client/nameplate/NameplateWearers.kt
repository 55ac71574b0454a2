/*
 * Records which cosmetic id each player UUID wears and turns it into a `NameplateEquip` only when
 * asked, caching the result against `NameplateBundles.revision()`. `bind`, `forget` and
 * `forgetAll` change the map and notify `NameplateBundles.listener`, while `resolve` only reads
 * it. A concurrent map and a volatile cache field let these calls run on different threads.
 */
package org.melmevik.polyplus.client.nameplate

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog

@Suppress("unused")
internal object NameplateWearers {

    /**
     * A fresh instance is made on every rebind, so a cache for the old id can't outlive it.
     */
    private class Bound(val cosmeticId: Int) {

        @Volatile
        var resolved: Resolved? = null
    }

    private class Resolved(val revision: Int, val equip: NameplateEquip)

    private val wearers = ConcurrentHashMap<UUID, Bound>()

    fun cosmeticId(wearer: UUID): Int? = wearers[wearer]?.cosmeticId

    fun resolve(wearer: UUID): NameplateEquip? {
        val bound = wearers[wearer] ?: return null
        val revision = NameplateBundles.revision()

        val cached = bound.resolved
        // Any revision change forces a new lookup.
        if (cached != null && cached.revision == revision) return cached.equip

        val id = bound.cosmeticId
        val equip = NameplateBundles.get(id)
        // Only hits are cached; a miss is looked up again on every call.
        if (equip != null) {
            bound.resolved = Resolved(revision, equip)
            return equip
        }

        // not a nameplate bundle: if the catalog doesn't know the id either, ask it to refresh
        if (CosmeticCatalog.getCosmeticDefinition(id) == null) {
            CosmeticCatalog.requestRefreshForUnknown(id)
        }
        return null
    }

    /**
     * A live view that reflects later binds and forgets.
     */
    fun wearers(): Set<UUID> = wearers.keys

    internal fun bind(wearer: UUID, cosmeticId: Int) {
        val current = wearers[wearer]
        if (current != null && current.cosmeticId == cosmeticId) return // unchanged wearer: no event churn
        wearers[wearer] = Bound(cosmeticId)
        // The listener receives null when the id is not a known bundle yet.
        NameplateBundles.listener?.wearerBound(wearer, NameplateBundles.get(cosmeticId))
    }

    internal fun forget(wearer: UUID) {
        if (wearers.remove(wearer) != null) NameplateBundles.listener?.wearerForgotten(wearer)
    }

    internal fun forgetAll() {
        // Keys are copied first so every removed wearer is still reported after the clear.
        val forgotten = wearers.keys.toList()
        wearers.clear()
        for (it in forgotten) NameplateBundles.listener?.wearerForgotten(it)
    }
}
