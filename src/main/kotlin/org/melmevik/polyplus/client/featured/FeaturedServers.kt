package org.melmevik.polyplus.client.featured

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * The servers the backend features (`/servers/featured`), loaded once on first use, and the
 * addresses the player dismissed from the multiplayer list. [revision] changes whenever either does.
 */
object FeaturedServers {
    private val logger = LogManager.getLogger("PolyPlus/FeaturedServers")
    private val revision = AtomicLong()
    private val loading = AtomicBoolean()
    private val dismissed = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var servers: List<FeaturedServer> = emptyList()
        private set

    @JvmStatic
    fun revision(): Long = revision.get()

    /** Starts loading the featured servers unless a load already ran or is running. */
    @JvmStatic
    fun warmUp() {
        if (!loading.compareAndSet(false, true)) return
        PolyPlusClient.SCOPE.launch {
            runCatching {
                val answer = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/servers/featured")
                check(answer.status.isSuccess()) { "Featured servers could not be loaded: ${answer.status}" }
                PolyPlusClient.JSON.decodeFromString(ListSerializer(FeaturedServer.serializer()), answer.bodyAsText())
            }.onSuccess {
                servers = it
                revision.incrementAndGet()
            }.onFailure { logger.warn("Could not load featured servers", it) }
        }
    }

    /** Loads the featured servers again, after a finished load too when [force]. */
    @JvmStatic
    fun refresh(force: Boolean) {
        if (force) loading.set(false)
        warmUp()
    }

    /** Hides the featured listing at [address] from the multiplayer list. */
    @JvmStatic
    fun dismissMultiplayerByAddress(address: String) {
        if (dismissed.add(normalizeServerAddress(address))) revision.incrementAndGet()
    }
}
