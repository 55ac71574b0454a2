/*
 * Tracks nameplate bundles by key and worn equips by cosmetic id, and the revision counter rises
 * on every change to the equips map. A bundle leaves the registry, with a release event to the
 * listener, once no equip refers to its key.
 */
package org.melmevik.polyplus.client.nameplate

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object NameplateBundles {
    private val bundles = ConcurrentHashMap<String, NameplateBundle>()
    private val equips = ConcurrentHashMap<Int, NameplateEquip>()
    private val revisions = AtomicInteger()

    @Volatile
    var listener: NameplateBundleListener? = null

    fun get(cosmeticId: Int): NameplateEquip? = equips[cosmeticId]

    fun revision(): Int = revisions.get()

    fun bundle(key: String): NameplateBundle? = bundles[key]

    fun isLoaded(cosmeticId: Int, hash: String, variantKey: String?): Boolean {
        val equip = equips[cosmeticId] ?: return false
        return equip.bundle.hash == hash && equip.variantKey == variantKey
    }

    fun loaded(): Collection<NameplateBundle> = bundles.values

    internal fun install(cosmeticId: Int, variantKey: String?, key: String, hash: String, file: Path) {
        val existing = bundles[key]
        // An existing bundle is reused only when both its hash and file match. Otherwise the old
        // bundle is reported released before the new one is reported installed.
        val bundle = existing?.takeIf { it.hash == hash && it.file == file } ?: NameplateBundle(key, hash, file)
        if (bundle !== existing) {
            bundles[key] = bundle
            existing?.let { listener?.bundleReleased(it) }
            listener?.bundleInstalled(bundle)
        }

        val previous = equips.put(cosmeticId, NameplateEquip(cosmeticId, bundle, variantKey))
        revisions.incrementAndGet()
        if (previous != null && previous.bundle.key != key) releaseUnused(previous.bundle)
    }

    internal fun retain(keep: Set<Int>): Boolean {
        // For example, equips 1, 2 and 3 with keep {1} drops 2 and 3, bumps the revision once and
        // returns true.
        val dropped = equips.keys.filter { it !in keep }.mapNotNull { equips.remove(it) }
        if (dropped.isNotEmpty()) revisions.incrementAndGet()
        dropped.map { it.bundle }.distinct().forEach(::releaseUnused)
        return dropped.isNotEmpty()
    }

    internal fun clear() {
        // The snapshot is taken before clearing so that each bundle still gets a release event
        // after both maps are emptied.
        val released = bundles.values.toList()
        equips.clear()
        revisions.incrementAndGet()
        bundles.clear()
        released.forEach { listener?.bundleReleased(it) }
    }

    private fun releaseUnused(bundle: NameplateBundle) {
        if (equips.values.any { it.bundle.key == bundle.key }) return
        // The two-argument remove succeeds only while the key still maps to this exact instance,
        // so a newer bundle under the same key is left alone.
        if (bundles.remove(bundle.key, bundle)) listener?.bundleReleased(bundle)
    }
}
