/*
 * Maps each provider to its CapeSource through an array indexed by ordinal and built once on first
 * use. Providers with no registered source give null. available() walks CapeOrder's precedence, so
 * its results come in the user's order.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import org.melmevik.polyplus.compat.capes.CeraCapeSource
import org.melmevik.polyplus.compat.capes.CosmeticaCapeSource
import org.melmevik.polyplus.compat.capes.MinecraftCapesSource
import org.melmevik.polyplus.compat.capes.OtherCapeModsSource
import org.melmevik.polyplus.compat.capes.WynntilsCapeSource

object CapeSources {

    /**
     * Sources indexed by provider ordinal.
     */
    private val sources: Array<CapeSource?> = run {
        val table = arrayOfNulls<CapeSource>(CapeProvider.entries.size)
        listOf<CapeSource>(
            PolyPlusCapeSource,
            MojangCapeSource,
            CeraCapeSource,
            MinecraftCapesSource,
            CosmeticaCapeSource,
            OtherCapeModsSource,
            WynntilsCapeSource,
        ).forEach { table[it.provider.ordinal] = it }
        table
    }

    fun of(provider: CapeProvider): CapeSource? = sources[provider.ordinal]

    /** The managed view of [provider], or null if that source is not managed. */
    fun managed(provider: CapeProvider): ManagedCapeSource? = of(provider) as? ManagedCapeSource

    fun all(): List<CapeSource> = sources.filterNotNull()

    /** Sources worth resolving/showing: registered and currently live. */
    fun available(): List<CapeSource> = CapeOrder.order().mapNotNull { provider ->
        of(provider)?.takeIf { it.available() }
    }
}
