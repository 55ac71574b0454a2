/*
 * Retries a catalog fetch until it is current or no longer allowed, with separate doubling delays
 * for failed and public-only results, each capped at maxMs and reset on Done.
 */
package org.melmevik.polyplus.client.cosmetics

// Fetches until the catalog is current, with separate backoffs for failed and public-only refreshes.
// Waits are paused in slices so that losing permission or a new update ends them early.
class CatalogUpdateRetry(
    private val baseMs: Long = 5_000L,
    private val maxMs: Long = 5 * 60_000L,
) {
    suspend fun run(
        current: () -> Boolean,
        allowed: () -> Boolean,
        fetch: suspend () -> CatalogRefresh,
        pause: suspend (Long) -> Unit,
        hold: () -> Long = { 0L },
        updates: () -> Long = { 0L },
    ) {
        // With defaults, consecutive failures wait 5000, 10000, 20000 ms and so on, up to 300000.
        var public = baseMs
        var hidden = baseMs
        var last = 0L
        var delay = 0L
        var waited = 0L
        while (allowed() && !current()) {
            // Taken before fetch, so an update arriving mid-fetch also ends the next wait.
            last = updates()
            when (fetch()) {
                CatalogRefresh.Done -> {
                    public = baseMs
                    hidden = baseMs
                    continue
                }
                CatalogRefresh.PublicOnly -> {
                    public = baseMs
                    // hold() may lengthen this wait but never shorten it.
                    delay = maxOf(hidden, hold())
                    hidden = (hidden * 2).coerceAtMost(maxMs)
                }
                CatalogRefresh.Failed -> {
                    delay = public
                    public = (public * 2).coerceAtMost(maxMs)
                }
            }
            waited = 0L
            while (waited < delay && allowed() && updates() == last) {
                // A 12000 ms delay pauses 5000, 5000, then 2000, rechecking permission and updates
                // between slices.
                val step = minOf(baseMs, delay - waited)
                pause(step)
                waited += step
            }
        }
    }
}
