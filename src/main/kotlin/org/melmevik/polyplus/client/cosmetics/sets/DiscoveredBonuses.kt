/*
 * Keeps one per-account list of discovered set bonuses and shows a toast the first time each bonus
 * arrives. Two inputs feed it: a background fetch started by refresh() and packets passed to
 * handle(). Both merge into the same StateFlow by bonus id. Every public entry point calls
 * syncAccount() first, which wipes all state when the local player's UUID changes. The lock on the
 * object guards account, loaded, refreshing and toasted, and so stops a stale fetch from writing
 * into a newer account's list.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.BonusApi
import org.melmevik.polyplus.client.network.http.responses.DiscoveredBonus
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID

/**
 * Tracks which bonuses of the sets have already been discovered.
 *
 * The list comes from two places and they're merged: the fetch from
 * [BonusApi.discovered] and the [BonusDiscovered][ClientboundPacket.BonusDiscovered]
 * packet from the backend. Merging by bonus id is what keeps that one list.
 *
 * It toasts the first time it gets a bonus it's never seen, and a second sighting
 * of the same bonus stays quiet. The data is tied to the account that logged in,
 * so it doesn't drag stuff around.
 */
object DiscoveredBonuses {

    private val LOGGER = LogManager.getLogger("polyplus/sets")

    /**
     * The list is always replaced as a whole through update or value and never changed in place,
     * so collectors of bonuses always see complete snapshots.
     */
    private val _bonuses = MutableStateFlow<List<DiscoveredBonus>>(emptyList())

    val bonuses: StateFlow<List<DiscoveredBonus>> = _bonuses.asStateFlow()

    /**
     * Stays null until the first syncAccount call, so that first call always runs clear().
     */
    private var account: UUID? = null

    /**
     * Becomes true only after a successful fetch for the current account, so a failed fetch lets
     * ensureLoaded try again.
     */
    private var loaded = false

    /**
     * Holds the account that has a fetch in flight, so repeated refresh calls for that account
     * start only one request.
     */
    private var refreshing: UUID? = null

    /**
     * HashSet.add returns false for a repeated id, and handle uses that to decide whether to
     * toast.
     */
    private val toasted = hashSetOf<Int>()

    /** Whether the local player found [bonusId] of any set. */
    fun isDiscovered(bonusId: Int): Boolean {
        syncAccount()
        return _bonuses.value.any { it.bonusId == bonusId }
    }

    /** Fetches the list from the backend the first time an account shows up (or when it changes). */
    fun ensureLoaded() {
        syncAccount()
        if (!synchronized(this) { loaded }) refresh()
    }

    /** Re-fetches the list from the backend. */
    fun refresh() {
        val target = syncAccount()
        synchronized(this) {
            // A refresh for the same account returns early while one is running. After an account
            // switch, clear() has nulled this field, so a new fetch can start.
            if (refreshing == target) return
            refreshing = target
        }
        PolyPlusClient.SCOPE.launch {
            try {
                val result = BonusApi.discovered()
                if (result.isSuccess) {
                    val remote = result.getOrThrow()
                    synchronized(this@DiscoveredBonuses) {
                        // A fetch that finishes after the account changed is dropped, and loaded
                        // stays false for the new account.
                        if (account != target) return@launch
                        loaded = true
                        // Remote entries come first, so they win on duplicate ids. Bonuses only
                        // known from packets are kept after them.
                        _bonuses.update { merge(remote, it) }
                    }
                }
                // A successful result yields null here, so only failures get logged.
                result.exceptionOrNull()?.let { LOGGER.warn("Couldn't load discovered bonuses", it) }
            } finally {
                // The marker is reset only if it still names this fetch's account, because clear()
                // or a newer refresh may have replaced it.
                synchronized(this@DiscoveredBonuses) { if (refreshing == target) refreshing = null }
            }
        }
    }

    /**
     * Registers a bonus from the [BonusDiscovered][ClientboundPacket.BonusDiscovered] packet
     * and toasts the first time that bonus shows up.
     */
    internal fun handle(packet: ClientboundPacket.BonusDiscovered) {
        val found = DiscoveredBonus(packet.bonusId, packet.name, packet.cosmeticIds)
        syncAccount()
        // The check is in the same mutex as the update, that way the toast doesn't jump
        // in when two bonuses arrive at the same time.
        val fresh = synchronized(this) {
            val known = _bonuses.value.any { it.bonusId == packet.bonusId }
            // An entry already in the list keeps its place, so a repeated packet changes nothing.
            _bonuses.update { merge(it, listOf(found)) }
            toasted.add(packet.bonusId) && !known
        }
        // The toast is shown outside the lock, so the notification call never runs while the lock
        // is held.
        if (fresh) toast(packet.name)
        // Pulls in the rest of the discovered bonuses from the backend, since the
        // packet only sent this one.
        ensureLoaded()
    }

    /** Drops the merged data when the logged in account changes. */
    fun syncAccount(): UUID {
        val current = ClientPlatform.localPlayerUuid()
        synchronized(this) {
            // clear() also runs on the very first call, when account is still null.
            if (account != current) clear(current)
        }
        return current
    }

    // This is only ever called while holding the mutex.
    private fun clear(next: UUID) {
        account = next
        loaded = false
        refreshing = null
        toasted.clear()
        _bonuses.value = emptyList()
    }

    /**
     * bonus id -> data, the first entrance into the list wins, it can't just
     * overwrite.
     */
    private fun merge(first: List<DiscoveredBonus>, second: List<DiscoveredBonus>): List<DiscoveredBonus> {
        val byId = LinkedHashMap<Int, DiscoveredBonus>()
        // Example: first [1:A, 2:B] and second [2:B', 3:C] give [1:A, 2:B, 3:C], because
        // putIfAbsent keeps the earlier entry and LinkedHashMap keeps insertion order.
        for (bonus in first + second) byId.putIfAbsent(bonus.bonusId, bonus)
        return byId.values.toList()
    }

    private fun toast(name: String) {
        // A failing notification is logged and not rethrown, so handle still goes on to
        // ensureLoaded.
        runCatching { Notifications.info("PolyPlus", "Bonus found: $name") }
            .onFailure { LOGGER.error("Failed to show the bonus toast", it) }
    }
}
