/*
 * Keeps the refresh ordering as pure logic over callbacks passed in by the caller, with no state
 * of its own.
 */
package org.melmevik.polyplus.client.cosmetics

/**
 * Loads the public catalog unless it is already current, then refreshes the
 * unlisted catalog unless it is already current. A failed public load ends
 * with [CatalogRefresh.Failed] without trying the unlisted pass; a failed
 * unlisted pass ends with [CatalogRefresh.PublicOnly].
 */
internal suspend fun refreshAfterUpdate(
    catalogCurrent: () -> Boolean,
    unlistedCurrent: () -> Boolean,
    loadCatalog: suspend () -> Boolean,
    refreshUnlisted: suspend () -> Boolean,
): CatalogRefresh {
    // The || short-circuits, so loadCatalog runs only when catalogCurrent returns false, and after
    // a failed load the unlisted checks never run.
    val catalogLoaded = catalogCurrent() || loadCatalog()
    if (!catalogLoaded) return CatalogRefresh.Failed
    if (unlistedCurrent() || refreshUnlisted()) return CatalogRefresh.Done
    return CatalogRefresh.PublicOnly
}
