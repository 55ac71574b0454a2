/*
 * Forwards to LegalDocuments.load and suspends until it finishes.
 */
package org.melmevik.polyplus.client

import org.melmevik.polyplus.client.legal.LegalDocuments

internal suspend fun PolyPlusClient.loadLegalDocuments() {
    LegalDocuments.load()
}
