/*
 * Suspending entry point that hands legal-document loading straight to LegalDocuments.load.
 */
package org.melmevik.polyplus.client

import org.melmevik.polyplus.client.legal.LegalDocuments

/** Loads the legal documents. */
internal suspend fun loadLegalDocuments() {
    LegalDocuments.load()
}
