/*
 * Filters cache keys down to those safe to delete: a key must carry a managed prefix or wholly
 * match the legacy pattern, so cosmetic-12 counts but cosmetic-12.png does not, and it must be
 * neither in keep nor reported recent.
 */
package org.melmevik.polyplus.client.cosmetics

/**
 * Which cache entries the manager owns and may delete.
 */
object CacheEviction {

    private val MANAGED_PREFIXES = listOf("emote-", "nameplate-", "bundle-", "bonus-")

    /** Legacy cosmetic cache keys. */
    private val LEGACY_KEY = Regex("cosmetic-[0-9]+")

    /** Whether [name] is a cache key this mod's managers write. */
    fun managed(name: String): Boolean =
        MANAGED_PREFIXES.any { name.startsWith(it) } || name.matches(LEGACY_KEY)

    /**
     * The managed keys safe to delete: never one in [keep], never one that
     * [recent] reports as too fresh to delete.
     */
    fun obsolete(
        names: Collection<String>,
        keep: Set<String>,
        recent: (String) -> Boolean,
    ): List<String> = names.filter { managed(it) && it !in keep && !recent(it) }
}
