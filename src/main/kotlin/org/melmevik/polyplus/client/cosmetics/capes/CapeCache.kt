/*
 * Caches one player's cape look and recomputes it only when the check in resolve fails. On a
 * recompute it refills a reused CapeTarget, records the inputs it depends on, and passes the
 * target, the vanilla lookup and this cache to CapeResolver.decide. The value returned is whatever
 * settle last stored.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.access.VanillaCapeLookup
import java.util.UUID

/** Per-player cape answer, reused until it goes stale, the resolver generation changes,
 *  or the player or the namespace below changes. */
class CapeCache {
    private val target = CapeTarget()
    private var namespace: String? = null
    private var generation = -1
    private var computedAt = 0L

    /** The cape provider that won the last resolve, if any. */
    @Volatile
    var winner: CapeProvider? = null
        private set

    @Volatile
    var look: CapeLook = CapeLook.Below
        private set

    /** Whether a look has been settled at least once. */
    @Volatile
    var resolved = false
        private set

    fun resolve(
        id: UUID,
        name: String?,
        belowNamespace: String?,
        vanilla: VanillaCapeLookup,
    ): CapeLook {
        // Freshness is tested by subtraction, which stays correct even if nanoTime wraps.
        val now = System.nanoTime()

        // Reuse the last answer while it is fresh and nothing it depends on has changed.
        if (
            resolved
            && generation == CapeResolver.generation
            && now - computedAt < CapeCache.Companion.REFRESH_NANOS
            && belowNamespace == namespace
            && id == target.id
        ) {
            return look
        }

        target.id = id
        // The name is not part of the reuse check, so a name change alone is seen only once the
        // answer goes stale.
        target.name = name
        target.local = CapeResolver.isLocal(id)
        target.below = CapeResolver.providerOf(belowNamespace)
        target.belowCape = belowNamespace != null
        namespace = belowNamespace
        generation = CapeResolver.generation
        // The window starts at the recompute: a call 99 ms later reuses look, while one at 100 ms
        // recomputes.
        computedAt = now

        CapeResolver.decide(target, vanilla, this)
        // The flag is set after decide, so the reuse path stays closed until a first decide has
        // run.
        resolved = true
        return look
    }

    internal fun settle(provider: CapeProvider?, result: CapeLook) {
        winner = provider
        look = result
    }

    private companion object {
        const val REFRESH_NANOS = 100_000_000L
    }
}
