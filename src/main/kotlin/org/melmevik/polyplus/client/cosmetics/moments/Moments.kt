/*
 * Each tick, the object reads the tab list and scans the level's players, keeping one Tracked
 * record per UUID with last place, presence, dying state and timestamps. Changes in those records
 * become Death, Respawn and Join moments, while kills arrive from outside through onKill. Every
 * moment goes through trigger, which checks the cooldown, copies the place into a Pending and
 * calls fire. fire resolves the cosmetic and hands a MomentPlay to MomentEffects.current. Plays
 * that cannot resolve yet wait in the pending list and are retried each tick, and initialize must
 * run first so that ticks arrive.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.class_310
import net.minecraft.class_634
import net.minecraft.class_638
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Notices kills, deaths, respawns and joins of players in the current level and plays the
 * wearer's moment cosmetic for them.
 *
 * Each moment has its own cooldown per wearer.
 *
 * If the cosmetic cannot play yet, the detection is held for a while, not dropped, and played
 * once it can.
 */
object Moments {

	/**
	 * Counted per wearer and per moment, and only a play that actually happened starts it (see
	 * fire).
	 */
	private const val COOLDOWN_MS = 10_000L

	/** How close together being listed and appearing must be to count as a join. */
	private const val JOIN_WINDOW_MS = 10_000L

	/** How long after entering a level joins are not celebrated. */
	private const val JOIN_QUIET_MS = 5_000L

	/** A player seen again within this long of dying counts as respawning. */
	private const val RESPAWN_WINDOW_MS = 60_000L

	/**
	 * Marks an unset time; diedAt is compared against it before any elapsed time is computed from
	 * it.
	 */
	private const val NEVER = Long.MIN_VALUE

	/** How long a play waiting on its cosmetic is held. */
	private const val PENDING_MS = 10_000L

	/**
	 * When full, trigger drops the oldest waiting play (index 0) to make room.
	 */
	private const val MAX_PENDING = 64

	/** Level ticks per sequence bucket handed to a play. */
	private const val EVENT_BUCKET_TICKS = 200L

	/** The slot whose cosmetic plays moments. */
	private val MOMENT_SLOT = BodySlot.EffectB

	private val LOGGER = LogManager.getLogger("PolyPlus/Moments")

	/**
	 * Per-UUID record shared by tab-list tracking, the level scan and kill lookups. It outlives
	 * the entity, so a death time survives until the player is seen again. entity is compared by
	 * identity to tell a new entity from the same one changing state.
	 */
	private class Tracked {
		var entity: Any? = null
		var present = false

		/** Was dying when last seen. */
		var dying = false

		/** Invisible or spectating when last seen. */
		var hidden = false

		/** Currently on the server tab list. */
		var listed = false

		/** When it last went onto the tab list, or [NEVER]. */
		var listedAt: Long = NEVER

		/** A join is owed for the current listing. */
		var joinPending = false

		/** When its entity last appeared, or [NEVER]. */
		var appearedAt: Long = NEVER

		/** When it last started dying, or [NEVER]. */
		var diedAt: Long = NEVER

		/** When its place was last recorded, or [NEVER]. */
		var seenAt: Long = NEVER
		// Last recorded place; trigger copies it into a Pending, so later moves do not shift a
		// waiting play.
		var x = 0.0
		var y = 0.0
		var z = 0.0
		var yaw = 0f

		/** Matched the most recent scan. */
		var stamp = 0L
	}

	/** A celebration waiting on its cosmetic. */
	private class Pending(
		val moment: Moment,
		val wearer: UUID,
		val cosmeticId: Int?,
		val detached: Boolean,
		val x: Double,
		val y: Double,
		val z: Double,
		val yaw: Float,
		val queuedAt: Long,
		val sequence: Int
	)

	/** A player as currently found in the level. */
	private class Seen(
		val uuid: UUID,
		val entity: Any,
		val dying: Boolean,
		val hidden: Boolean,
		val x: Double,
		val y: Double,
		val z: Double,
		val yaw: Float
	)

	/**
	 * Records are added by updateList and scanPlayers, and are removed only by sweepAbsent or by
	 * the full clear when there is no level.
	 */
	private val tracked = HashMap<UUID, Tracked>()

	/**
	 * Indexed by Moment ordinal and pruned at the start of every tick.
	 */
	private val cooldowns = MomentCooldowns(Moment.entries.size, COOLDOWN_MS)

	/**
	 * Kept in arrival order, with at most one entry per wearer and moment.
	 */
	private val pending = ArrayList<Pending>()

	/**
	 * Compared by identity in enterLevel.
	 */
	private var lastLevel: Any? = null

	/** Players listed before this owe no join. */
	private var quietUntil = NEVER

	/** Game time of the level at the last tick. */
	private var levelTick = 0L

	/** The local player was dead when a respawn packet came; their next sighting alive is a respawn. */
	private var localRespawn = false

	/**
	 * Incremented before each scan; a record whose stamp differs was not found in that scan.
	 */
	private var scanStamp = 0L

	fun initialize() {
		MomentEffects.current = CosmeticMoments
		MomentChannel.initialize()
		eventHandler { _: TickEvent.End -> tick() }.register()
	}

	/** Called on a respawn packet. */
	@JvmStatic
	fun onRespawnPacket() {
		// The flag is set only when method_29504 is true for the local player; respawnLocal clears
		// it once that player is seen present and not dying.
		val player = class_310.method_1551().field_1724 ?: return
		if (player.method_29504()) localRespawn = true
	}

	/** A kill of [victim] by [killer]; plays at the victim's place if that place is known. */
	internal fun onKill(killer: UUID, victim: UUID) {
		val now = System.currentTimeMillis()
		val mc = class_310.method_1551()
		val level = currentLevel(mc) ?: return

		enterLevel(level, now)

		// Prefers the live entity's current place and falls back to the tracked record, so a
		// victim whose entity is gone still plays where last seen; with neither, nothing plays.
		val living = livePlayer(level, victim)
		val place = living?.let { placeOf(it, now) } ?: tracked[victim] ?: return
		val hidden = killVictimHidden(living?.hidden, place.hidden)
		if (!killPlaceKnown(living != null || place.present, hidden, place.seenAt, now)) return

		// The killer is the wearer, but the effect is detached at the victim's place.
		trigger(Moment.Kill, killer, place, detached = true, now)
	}

	/**
	 * A throwaway record that only carries the place; it is never put into tracked.
	 */
	private fun placeOf(player: Seen, now: Long): Tracked = Tracked().also {
		it.x = player.x
		it.y = player.y
		it.z = player.z
		it.yaw = player.yaw
		it.hidden = player.hidden
		it.seenAt = now
	}

	private fun currentLevel(mc: class_310): class_638? = mc.field_1687

	/** Resets what was seen when the level changes. */
	private fun enterLevel(level: Any, now: Long) {
		if (level === lastLevel) return
		lastLevel = level
		CosmeticMoments.clear()
		pending.clear()
		// Players listed before this time owe no join (see updateList).
		quietUntil = now + 5_000
		// Listing and death times are kept, but presence is reset, so every entity in the new
		// level counts as newly appeared.
		for (track in tracked.values) {
			track.entity = null
			track.present = false
			track.dying = false
			track.seenAt = NEVER
		}
	}

	internal fun tick() {
		val now = System.currentTimeMillis()
		cooldowns.prune(now)
		val mc = class_310.method_1551()
		val level = currentLevel(mc)
		// Without a level everything is forgotten, including an awaited local respawn.
		if (level == null) {
			tracked.clear()
			pending.clear()
			lastLevel = null
			localRespawn = false
			CosmeticMoments.clear()
			return
		}
		// Feeds the sequence bucket computed in trigger.
		levelTick = level.method_8510()
		enterLevel(level, now)

		// The tab list is read before the scan, so a join owed this tick can play in the same
		// scan.
		updateList(listedPlayers(mc), now)

		val local = mc.field_1724?.method_5667()
		scanStamp++
		val matched = scanPlayers(level, now, local)

		// Runs after the scan so the local record reflects this tick.
		if (localRespawn && local != null) respawnLocal(local, now)
		// matched counts distinct records found; if it equals the map size, nothing is absent and
		// the sweep is skipped.
		if (matched != tracked.size) sweepAbsent(now)
		retryPending(now)
	}

	/** Marks players missing from the scan as absent and forgets those neither listed, present nor awaiting a respawn. */
	private fun sweepAbsent(now: Long) {
		val iterator = tracked.values.iterator()
		while (iterator.hasNext()) {
			val track = iterator.next()
			if (track.stamp != scanStamp) {
				track.entity = null
				track.present = false
				track.dying = false
			}
			// A dead player's record is kept for the respawn window, e.g. died at 0, still kept at
			// 30_000 and dropped after 60_000 if unlisted and absent.
			val watchedForDeath = track.diedAt != NEVER && now - track.diedAt <= RESPAWN_WINDOW_MS
			if (!track.listed && !track.present && !watchedForDeath) iterator.remove()
		}
	}

	private fun retryPending(now: Long) {
		if (pending.isEmpty()) return
		val iterator = pending.iterator()
		while (iterator.hasNext()) {
			val waiting = iterator.next()
			// Expired entries are dropped without another try; an entry exactly PENDING_MS old
			// still gets one.
			if (now - waiting.queuedAt > PENDING_MS || fire(waiting, now)) iterator.remove()
		}
	}

	/**
	 * Follows the server tab list. A newly listed player owes a join, unless they were listed
	 * during the quiet period after entering the level.
	 */
	private fun updateList(listed: Collection<UUID>, now: Long) {
		val quiet = now < quietUntil
		for (uuid in listed) {
			val track = tracked.getOrPut(uuid) { Tracked() }
			if (!track.listed) {
				track.listed = true
				track.listedAt = now
				// A player listed during the quiet period stays listed, so no join is owed for
				// that listing later either.
				track.joinPending = !quiet
			}
		}
		// Every listed UUID now has a record, so equal sizes mean no record is left to unlist.
		if (tracked.size == listed.size) return
		val present = if (listed is Set<UUID>) listed else listed.toHashSet()
		for ((uuid, track) in tracked) {
			if (uuid !in present && track.listed) {
				track.listed = false
				// Leaving the list cancels an owed join.
				track.joinPending = false
			}
		}
	}

	private fun respawnLocal(local: UUID, now: Long) {
		// Until the local record is present and not dying, the flag stays set and this retries
		// next tick.
		val track = tracked[local]?.takeIf { it.present && !it.dying } ?: return
		localRespawn = false
		track.diedAt = NEVER
		trigger(Moment.Respawn, local, track, detached = false, now)
	}

	private fun update(
		track: Tracked, uuid: UUID, entity: Any, dying: Boolean, hidden: Boolean,
		x: Double, y: Double, z: Double, yaw: Float, now: Long, local: Boolean
	) {
		track.x = x
		track.y = y
		track.z = z
		track.yaw = yaw
		track.hidden = hidden
		track.seenAt = now

		if (track.entity !== entity) {
			track.entity = entity
			// appearedAt is set only when moving from absent, so swapping entities while present
			// keeps the earlier time.
			if (!track.present) {
				track.present = true
				track.appearedAt = now
			}
			// A new living entity for a remote player who died recently is a respawn; the local
			// player's respawn is handled by respawnLocal.
			if (!local && !dying && track.diedAt != NEVER && now - track.diedAt <= RESPAWN_WINDOW_MS) {
				track.diedAt = NEVER
				trigger(Moment.Respawn, uuid, track, detached = false, now)
			}
			// A player first seen already dying takes that state without a Death moment.
			track.dying = dying
		} else {
			// Death fires only on the not-dying to dying change of the same entity; a hidden death
			// still records diedAt, so a respawn can follow.
			if (dying && !track.dying) {
				track.diedAt = now
				if (!hidden) trigger(Moment.Death, uuid, track, detached = true, now)
			}
			track.dying = dying
		}

		// A join plays once the player has appeared close to when they were listed; otherwise it
		// lapses after the join window.
		if (track.joinPending) {
			val expired = now - track.listedAt > JOIN_WINDOW_MS
			// Example: listed at 1_000 and appeared at 4_000 gives 3_000, so it is prompt;
			// appearing at 15_000 is not prompt and is dropped once expired. Appearing before
			// listing counts too, because of abs.
			val prompt = track.present && abs(track.appearedAt - track.listedAt) <= JOIN_WINDOW_MS
			if (expired && !prompt) {
				track.joinPending = false
			} else if (prompt && now >= quietUntil) {
				track.joinPending = false
				trigger(Moment.Join, uuid, track, detached = false, now)
			}
		}
	}

	private fun trigger(moment: Moment, wearer: UUID, place: Tracked, detached: Boolean, now: Long) {
		if (coolingDown(moment, wearer, now)) return
		// With known equipment the cosmetic is fixed now and the trigger is dropped if none is
		// eligible; otherwise the id stays null and fire looks it up later.
		val cosmeticId = if (CosmeticSync.equipmentKnown(wearer)) {
			eligibleId(wearer) ?: return
		} else null
		// Example: levelTick 450 gives bucket 2; floorDiv rounds negative ticks down.
		val sequence = Math.floorDiv(levelTick, EVENT_BUCKET_TICKS).toInt()
		val waiting = Pending(
			moment, wearer, cosmeticId, detached,
			place.x, place.y, place.z, place.yaw, now, sequence
		)
		// One waiting celebration per wearer and moment: a newer one replaces it.
		pending.removeIf { it.moment == moment && it.wearer == wearer }
		// Queued only if it could not play at once.
		if (fire(waiting, now)) return
		if (pending.size >= MAX_PENDING) pending.removeAt(0)
		pending.add(waiting)
	}

	private fun coolingDown(moment: Moment, wearer: UUID, now: Long): Boolean =
		cooldowns.coolingDown(wearer, moment.ordinal, now)

	/** Plays a celebration if its cosmetic can play now; returns whether it is done. */
	private fun fire(waiting: Pending, now: Long): Boolean {
		// A null id is looked up when fire runs; if it is still unknown, the play keeps waiting.
		val id = waiting.cosmeticId
			?: CosmeticCatalog.getActiveId(waiting.wearer, MOMENT_SLOT) ?: return false
		// The definition must be known, an Effect and visible; otherwise the play keeps waiting.
		val definition = effectDefinition(id, waiting.wearer) ?: return false
		val play = MomentPlay(
			waiting.moment, waiting.wearer, MOMENT_SLOT, definition.id, definition.variantKey,
			CosmeticColors.get(waiting.wearer, definition.id),
			waiting.detached, waiting.x, waiting.y, waiting.z, waiting.yaw,
			waiting.sequence
		)
		val played = try {
			MomentEffects.current.play(play)
		} catch (ex: RuntimeException) {
			// A failing effect counts as played so it is not retried.
			LOGGER.error("Could not play the {} effect of cosmetic {}", waiting.moment.effectName, definition.id, ex)
			true
		}
		// Only a play that happened starts the cooldown.
		if (played) cooldowns.record(waiting.wearer, waiting.moment.ordinal, now)
		return played
	}

	/**
	 * The wearer's moment cosmetic, if it is visible and is an effect or of a type not known yet.
	 */
	private fun eligibleId(wearer: UUID): Int? {
		val id = CosmeticCatalog.getActiveId(wearer, MOMENT_SLOT) ?: return null
		if (!PolyPlusCosmeticsConfig.isVisible(MOMENT_SLOT, wearer)) return null
		val type = CosmeticCatalog.getCosmeticDefinition(id)?.type
		// A null type means the definition is not loaded yet; fire checks the type again through
		// effectDefinition.
		return id.takeIf { type == null || type == CosmeticType.Effect }
	}

	private fun effectDefinition(id: Int, wearer: UUID): CosmeticDefinition? {
		val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return null
		if (definition.type != CosmeticType.Effect) return null
		if (!PolyPlusCosmeticsConfig.isVisible(MOMENT_SLOT, wearer)) return null
		return definition
	}

	private fun listedPlayers(mc: class_310): Collection<UUID> {
		val connection: class_634? = mc.method_1562()
		// Without a connection the list is empty, which makes updateList unlist every record.
		return connection?.method_31363() ?: emptyList()
	}

	private fun scanPlayers(level: class_638, now: Long, local: UUID?): Int {
		val players = level.method_18456()
		var matched = 0
		for (player in players) {
			val uuid = player.method_5667()
			val track = tracked.getOrPut(uuid) { Tracked() }
			// A player returned twice in one scan is counted once, so matched counts records, not
			// entries.
			if (track.stamp != scanStamp) {
				track.stamp = scanStamp
				matched++
			}
			update(
				track, uuid, player, player.field_6213 > 0,
				player.method_5767() || player.method_7325(),
				player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), now,
				uuid == local
			)
		}
		return matched
	}

	private fun livePlayer(level: class_638, uuid: UUID): Seen? {
		// With no entity for this UUID, onKill falls back to the tracked record.
		val player = level.method_18470(uuid) ?: return null
		return Seen(
			player.method_5667(), player, player.field_6213 > 0,
			player.method_5767() || player.method_7325(),
			player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454()
		)
	}
}

/** How long after a victim was last seen their position still counts as recent. */
private const val KILL_POSITION_MS = 5_000L

/**
 * Whether a kill's victim may be treated as hidden - liveness wins when it has an answer, and the stored presence
 * snapshot answers when it does not.
 */
internal fun killVictimHidden(live: Boolean?, cached: Boolean): Boolean =
    live ?: cached

/**
 * Whether a kill can be placed at its victim: never when the victim is [hidden], always when they are [present], and
 * otherwise only if they were seen ([seenAt]) no more than [KILL_POSITION_MS] before [now].
 */
internal fun killPlaceKnown(present: Boolean, hidden: Boolean, seenAt: Long, now: Long): Boolean =
    // Long.MIN_VALUE marks a victim that was never seen.
    !hidden && (present || seenAt != Long.MIN_VALUE && now - seenAt in 0..KILL_POSITION_MS)
