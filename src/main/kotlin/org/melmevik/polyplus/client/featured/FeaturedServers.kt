package org.melmevik.polyplus.client.featured

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The servers the backend features (`/servers/featured`), loaded once on first use, and the
 * addresses the player dismissed from the multiplayer list. [revision] changes whenever either does.
 */
object FeaturedServers {
    private val logger = LogManager.getLogger("PolyPlus/FeaturedServers")
    private val revision = AtomicLong()
    private val loading = AtomicBoolean()
    private val dismissed = ConcurrentHashMap.newKeySet<String>()
    private val dismissedCampaigns = ConcurrentHashMap.newKeySet<String>()
    private val dismissedInMainMenu = ConcurrentHashMap.newKeySet<String>()
    private val snapshots = MutableStateFlow(FeaturedServersSnapshot())

    /** The current [snapshot], for composables to collect. */
    val state: StateFlow<FeaturedServersSnapshot> = snapshots.asStateFlow()

    @Volatile
    var servers: List<FeaturedServer> = emptyList()
        private set

    @JvmStatic
    fun revision(): Long = revision.get()

    /** Starts loading the featured servers unless a load already ran or is running, or online services are off. */
    @JvmStatic
    fun warmUp() {
        if (!PrivacyConsent.allowsOnlineServices()) return
        if (!loading.compareAndSet(false, true)) return
        PolyPlusClient.SCOPE.launch {
            runCatching {
                val answer = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/servers/featured")
                check(answer.status.isSuccess()) { "Featured servers could not be loaded: ${answer.status}" }
                PolyPlusClient.JSON.decodeFromString(ListSerializer(FeaturedServer.serializer()), answer.bodyAsText())
            }.onSuccess {
                servers = it
                changed()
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
        if (dismissed.add(normalizeServerAddress(address))) changed()
    }

    /** Hides the sponsored listing of the campaign [campaignId] from the multiplayer list. */
    @JvmStatic
    fun dismissMultiplayer(campaignId: String) {
        if (dismissedCampaigns.add(campaignId)) changed()
    }

    /** Hides the campaign [campaignId] from the main menu's featured card. */
    @JvmStatic
    fun dismissMainMenu(campaignId: String) {
        if (dismissedInMainMenu.add(campaignId)) changed()
    }

    /** The loaded servers with what the player dismissed so far. */
    @JvmStatic
    fun snapshot(): FeaturedServersSnapshot = snapshots.value

    /** The backend's icon for the featured server [id]. */
    @JvmStatic
    fun iconUrl(id: String): String = "${PolyPlusConfig.apiUrl}/servers/featured/$id/icon"

    private fun changed() {
        snapshots.value = FeaturedServersSnapshot(servers, dismissed.toSet(), dismissedCampaigns.toSet(), dismissedInMainMenu.toSet())
        revision.incrementAndGet()
    }
}
