/*
 * Fetches the backend's legal documents and keeps the first good result. load returns the kept
 * document if there is one; otherwise it requests /legal, fails on a non-success status and
 * decodes the body. A failure stores nothing, so the next call tries again.
 */
package org.melmevik.polyplus.client.legal

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

/** Loads the current legal documents from the backend (`/legal`); a loaded document is kept. */
object LegalDocuments {
    /**
     * Only one load runs at a time, so a caller that waited here finds the document the earlier
     * caller stored and makes no request.
     */
    private val lock = Mutex()

    @Volatile
    var current: LegalDocument? = null
        private set

    suspend fun load(): Result<LegalDocument> = lock.withLock {
        current?.let { return Result.success(it) }
        runCatching {
            val answer = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/legal")
            check(answer.status.isSuccess()) { "The legal documents could not be loaded: ${answer.status}" }
            PolyPlusClient.JSON.decodeFromString(LegalDocument.serializer(), answer.bodyAsText())
        }.onSuccess { current = it }
    }
}
