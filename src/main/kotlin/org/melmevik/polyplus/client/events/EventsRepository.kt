/*
 * Holds the player's timed events and slot claims in Compose state for the UI, fetching them
 * through EventsApi on the IO dispatcher and applying every result on the main thread. refresh
 * throttles fetches and queues a forced reload requested while one is in flight; claim posts one
 * slot claim and patches local state from the grant. sync sets lobby snow and arms a timer for the
 * next slot or event boundary, which bumps epoch and forces a refresh. The generation counter,
 * bumped by clear, makes callbacks started before a reset or account switch drop their results.
 */
package org.melmevik.polyplus.client.events

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.design.ui.a11y.A11y
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.lobby.LobbySeason
import org.melmevik.polyplus.client.network.http.EventsApi
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.plugins.ResponseException
import org.melmevik.polyplus.privacy.PrivacyConsent

object EventsRepository {
	/**
	 * Normal refetch interval; after a failed fetch the shorter RETRY_MS applies instead (see
	 * refresh).
	 */
	private const val REFRESH_MS = 5L * 60L * 1000L
	private const val RETRY_MS = 60L * 1000L
	/**
	 * The boundary timer fires this long after the boundary itself, so the forced refetch runs
	 * once the boundary has passed.
	 */
	private const val BOUNDARY_SLACK_MS = 2_000L
	/**
	 * Caps the timer; a boundary further away still triggers a refresh after six hours, and that
	 * refresh's sync arms the next timer.
	 */
	private const val MAX_WAIT_MS = 6L * 60L * 60L * 1000L

	internal val LOGGER: Logger = LogManager.getLogger()

	val enabled: Boolean get() = PrivacyConsent.allowsOnlineServices()

	var events: List<PlayerEvent> by mutableStateOf(emptyList())
		internal set
	var loading: Boolean by mutableStateOf(false)
		internal set
	var loaded: Boolean by mutableStateOf(false)
		internal set
	var failed: Boolean by mutableStateOf(false)
		internal set
	var claiming: SlotKey? by mutableStateOf(null)
		internal set
	var justOpened: SlotKey? by mutableStateOf(null)
		internal set
	/**
	 * Counts successful claims; clear never resets it.
	 */
	var claims by mutableIntStateOf(0)
		internal set
	var opened: PlayerEvent? by mutableStateOf(null)
		internal set

	// Bumped once the next slot or event boundary has passed, so readers recompute
	internal var epoch by mutableIntStateOf(0)

	/**
	 * Captured by each launched coroutine; clear increments it so any callback still pending finds
	 * a mismatch and returns without touching state.
	 */
	internal var generation = 0
	internal var fetchedAt = 0L
	/**
	 * Grants from successful claims, re-applied over every refetch until clear.
	 */
	private val recorded = HashMap<SlotKey, EventGrant>()
	internal var job: Job? = null
	/**
	 * Set when a forced refresh arrives during a fetch; the fetch's callback then runs one more
	 * forced refresh.
	 */
	internal var queued = false
	internal var inFlight = false
	private var claimJob: Job? = null
	internal var owner: UUID? = null
	private var boundary: Job? = null

	fun running(now: Instant = Instant.now()): List<PlayerEvent> {
		// Read only so Compose readers depend on epoch and recompute when the boundary timer bumps
		// it, since the filter depends on the clock.
		epoch
		return if (enabled) events.filter { it.runningAt(now) } else emptyList()
	}

	fun readyCount(now: Instant = Instant.now()): Int =
		running(now).sumOf { event -> event.slots.count { it.readyAt(now) } }

	fun refresh(force: Boolean = false) {
		if (!enabled) {
			clear()
			return
		}
		val id = ClientPlatform.localPlayerUuid()
		// On an account change the previous player's data is dropped; the first call only records
		// the owner.
		if (id != owner) {
			if (owner != null) reset()
			owner = id
		}
		if (inFlight) {
			if (force) queued = true
			return
		}
		// Example: loaded, not failed, fetched 3 minutes ago gives 180000 < 300000, so it returns;
		// had the fetch failed, the limit is 60000 and it refetches.
		if (!force && loaded && System.currentTimeMillis() - fetchedAt < if (failed) RETRY_MS else REFRESH_MS) return
		loading = true
		inFlight = true
		val launched = generation
		job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
			val result = EventsApi.active()
			result.exceptionOrNull()?.let { LOGGER.warn("Failed to load events", it) }
			ClientPlatform.runOnMain {
				if (launched != generation) return@runOnMain
				inFlight = false
				job = null
				// On failure the previous events are kept; on success, local grants are overlaid
				// onto the sorted list.
				result.getOrNull()?.let { events = withRecorded(it.sortedBy { e -> e.startsAt }) }
				fetchedAt = System.currentTimeMillis()
				failed = result.isFailure
				loading = false
				loaded = true
				sync()
				// Publishes these state writes, made outside composition, so the UI sees them at
				// once.
				Snapshot.sendApplyNotifications()
				if (queued) {
					queued = false
					refresh(true)
				}
			}
		}
	}

	/** Loads the events again now (the page's Retry). */
	fun requestReload() = refresh(force = true)

	fun reset() {
		job?.cancel()
		job = null
		clear()
	}

	fun claim(event: PlayerEvent, slot: EventSlot) {
		// Only one claim at a time, and only for a slot that is ready now.
		if (claiming != null) return
		val now = Instant.now()
		if (!slot.readyAt(now)) return
		val key = SlotKey(event.id, slot.slot)
		claiming = key
		val launched = generation
		val account = ClientPlatform.localPlayerUuid()
		claimJob = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
			// If the player switched accounts since the claim began, no request is sent; the
			// failure path reports it and forces a refresh.
			val result =
				if (ClientPlatform.localPlayerUuid() != account) Result.failure(IllegalStateException("Account changed"))
				else EventsApi.claim(event.id, slot.slot)
			ClientPlatform.runOnMain {
				if (launched != generation) return@runOnMain
				claiming = null
				result.onSuccess { grant ->
					record(key, grant)
					claims++
					opened = event.copy(slots = event.slots.map {
						if (it.slot == slot.slot) it.copy(status = SlotStatus.Claimed, granted = grant) else it
					})
					justOpened = key
					// Reload the player's catalog when the claim granted cosmetics or emotes to the current account.
					if (owner == ClientPlatform.localPlayerUuid() &&
						(grant.cosmeticIds.isNotEmpty() || grant.emoteIds.isNotEmpty())
					) PolyPlusClient.SCOPE.launch {
						runCatching { CosmeticCatalog.refreshPlayer() }.onFailure {
							// ensureActive rethrows only if this coroutine itself was cancelled;
							// every other failure is ignored.
							if (it is CancellationException) currentCoroutineContext().ensureActive()
						}
					}
					A11y.announce("Reward claimed")
				}
				result.exceptionOrNull()?.let {
					LOGGER.warn("Failed to claim event reward {}/{}", event.id, slot.slot, it)
					val s = claimError(it)
					if (s != null) SocialErrors.emit(s)
					else SocialErrors.emit("Couldn't claim that reward. Try again in a moment.", it)
					// Forces a refetch so the slot shows the server's actual state after a failed
					// claim.
					refresh(true)
				}
				Snapshot.sendApplyNotifications()
			}
		}
	}

	fun settle(key: SlotKey) {
		// Clears only a matching key, so settling an older slot leaves a newer marker in place.
		if (justOpened == key) justOpened = null
	}

	internal fun record(key: SlotKey, grant: EventGrant) {
		recorded[key] = grant
		events = withRecorded(events)
		sync()
	}

	// Keeps locally recorded grants on slots the fetched data doesn't show as granted yet.
	internal fun withRecorded(fetched: List<PlayerEvent>): List<PlayerEvent> {
		// A grant the server already reports wins over the local one.
		if (recorded.isEmpty()) return fetched
		return fetched.map { event ->
			event.copy(slots = event.slots.map { slot ->
				val grant = recorded[SlotKey(event.id, slot.slot)]
				if (grant != null && slot.granted == null) slot.copy(status = SlotStatus.Claimed, granted = grant) else slot
			})
		}
	}

	internal fun claimError(error: Throwable): String? =
		when ((error as? ResponseException)?.response?.status?.value) {
			409 -> "You already claimed this one."
			410 -> "This one has closed."
			400 -> "That isn't ready to claim yet."
			else -> null
		}

	private fun clear() {
		// Leaves claims, epoch and owner as they are.
		generation++
		claimJob?.cancel()
		claimJob = null
		recorded.clear()
		boundary?.cancel()
		boundary = null
		events = emptyList()
		loaded = false
		failed = false
		loading = false
		claiming = null
		justOpened = null
		opened = null
		queued = false
		inFlight = false
		fetchedAt = 0L
		LobbySeason.snow = false
	}

	internal fun sync() {
		val now = Instant.now()
		// Snow falls while any advent event is running.
		LobbySeason.snow = running(now).any { it.theme == EventTheme.Advent }

		boundary?.cancel()
		// Earliest future instant among all slot opens and closes and event ends; with none, no
		// timer is armed. Example: a slot opening in 10 minutes gives 600000 + 2000 = 602000 ms.
		val next = events.flatMap { event -> event.slots.flatMap { listOf(it.opensAt, it.closesAt) } + event.endsAt }.filter { it.isAfter(now) }.minOrNull() ?: return
		val wait = (Duration.between(now, next).toMillis() + BOUNDARY_SLACK_MS).coerceAtMost(MAX_WAIT_MS)
		boundary = PolyPlusClient.SCOPE.launch {
			delay(wait)
			ClientPlatform.runOnMain {
				// The forced refresh ends in sync, which arms the timer for the following
				// boundary.
				epoch++
				refresh(force = true)
			}
		}
	}
}
