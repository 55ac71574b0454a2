/*
 * Runs one catalog update pass, handing catalogUpdates.run callbacks for currency, consent,
 * refresh, delaying and timing, then always rescheduling when needed.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.melmevik.polyplus.privacy.PrivacyConsent

internal class CatalogUpdateTask :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            CosmeticCatalog.catalogUpdates.run(
                { CosmeticCatalog.updateCurrent() },
                { PrivacyConsent.allowsOnlineServices() },
                { CosmeticCatalog.refreshUpdatedCatalog() },
                { delay(it) },
                { CosmeticCatalog.unlistedRouteWaitMs() },
                { CosmeticCatalog.lastCatalogUpdateMs },
            )
        } finally {
            // Runs in finally, so the flag is reset even when the pass throws or is cancelled.
            CosmeticCatalog.catalogUpdateScheduled.set(false)
            // Another pass is scheduled only while the catalog is still not current and online
            // services are allowed.
            if (!CosmeticCatalog.updateCurrent() && PrivacyConsent.allowsOnlineServices()) CosmeticCatalog.scheduleCatalogUpdate()
        }
    }
}
