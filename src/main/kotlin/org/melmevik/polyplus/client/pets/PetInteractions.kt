/*
 * Runs play between pets of different owners, in three steps. Each frame it ends sessions that
 * have played their length. Once per tick it drops sessions whose pets vanish, drift apart or lose
 * their marks, and it starts the role clocks once both pets arrive. Every PAIR_TICKS ticks it runs
 * gather, which keeps order sorted by owner x, then notice, where partner picks each pet's nearest
 * fitting partner, then begin for pairs that have noticed each other long enough; begin picks an
 * interaction from a pair seed, lays out marks through choose, arrange, fits and placeMarks, and
 * records a Session. Everything shares one set of scratch arrays, the Pairs rules object and
 * solidLevel, so calls must run in order: meet writes spot before its caller copies it, meetAxis
 * writes axis before layout reads it, and fits writes arranged before begin reads it.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_638
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.social.FriendsRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Pairs nearby pets of different owners into a [PetInteraction] and drives both roles until the play ends, then
 * sends them on their way.
 */
object PetInteractions {
    /** The leading role. */
    internal const val ROLE_A = 0

    /** The other role. */
    internal const val ROLE_B = 1

    /**
     * Owners farther apart than this are never paired, and partner stops scanning a side once the
     * x gap alone exceeds it, since the full distance can only be larger.
     */
    private const val NOTICE_BLOCKS = 8.0
    /**
     * A running session ends once its owners are more than this apart, measured in three
     * dimensions by gapSq on owner positions.
     */
    private const val APART_BLOCKS = 12.0
    /**
     * Both pets must have held each other as their notice for at least this long before begin is
     * tried.
     */
    private const val NOTICE_SECONDS = 1.5
    /**
     * Seconds a pair must wait after one of its sessions ends; notice copies the end time into
     * noticeReadyAt.
     */
    private const val COOLDOWN_SECONDS = 60.0
    /**
     * Seconds from detection within which both pets must reach their marks, or the session is
     * dropped unstarted.
     */
    private const val APPROACH_SECONDS = 6.0
    /**
     * Most sessions allowed with bases within BUDGET_BLOCKS of a new base; with two already near,
     * begin refuses a third.
     */
    private const val MAX_ACTIVE = 2
    private const val BUDGET_BLOCKS = 24.0
    /**
     * Height above the ground at which a flying pet's plain mark hovers; NAP_HOVER replaces it for
     * resting marks.
     */
    private const val FLY_MARK_HEIGHT = 1.0
    private const val NAP_HOVER = 0.3

    /** Gap kept between two pets' marks, half on each side. */
    private const val GAP = 0.2
    /**
     * Extra space between the two bodies when role A circles role B in an unauthored follow.
     */
    private const val CIRCLE_GAP = 0.6
    /**
     * How far below the starting height the ground searches in meet and settleMark reach.
     */
    private const val GROUND_REACH = 3.0
    /**
     * Mood given to both pets through cheer when they have both reached their marks.
     */
    private const val MOOD_PLAY = 0.2f
    /**
     * Pairing runs only on ticks where PetTimers.due accepts this interval since lastPairTick.
     */
    private const val PAIR_TICKS = 5L
    /**
     * Per scan side in partner, how many qualifying pets may be counted before that side stops.
     */
    private const val MAX_CANDIDATES = 8
    /**
     * Per scan side in partner, how many startable checks may run; each check can search the
     * level, so this caps the cost of one pass.
     */
    private const val MAX_PROBES = 16
    /**
     * Seconds a pair that failed startableNow is skipped by partner before it is probed again.
     */
    private const val REFUSE_SECONDS = 1.0

    /** Retry cooldown placed on a pet that expressed a notice but could not start any play. */
    private const val RETRY_SECONDS = 5.0

    /** Least play room a meeting spot must have. */
    private const val MARK_ROOM = 0.5
    /**
     * Added before flooring the tick so a quotient that rounding leaves just below a whole number
     * still floors to that tick.
     */
    private const val TICK_EPSILON = 1e-6
    /**
     * Distance from a perched pet's owner to the meeting base, measured toward the other owner.
     */
    private const val SHOULDER_GREET = 1.2
    /**
     * A shoulder session ends once its owners stand this much farther apart than they did at
     * detection.
     */
    private const val OWNERS_APART_BLOCKS = 2.0
    /**
     * Keeps the low 32 bits of the second cosmetic id when both ids are packed into one long for
     * the pair seed.
     */
    private const val PET_ID_MASK = 0xFFFFFFFFL
    /**
     * Largest circle radius for an unauthored chase; the radius actually used is also limited by
     * the room at the spot.
     */
    private const val CHASE_RADIUS = 2.5
    /**
     * Extra height a flying chaser's footprint reserves above its body.
     */
    private const val CHASE_LIFT_ROOM = 1.5
    /**
     * Smallest chase circle allowed; with less room than MARK_ROOM plus this, chase is neither
     * startable nor laid out.
     */
    private const val MIN_CHASE_RADIUS = 1.5
    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/pets")

    /** Which owners let their pets play, and with whom. */
    private val permissions = PetPlayPermissions()
    /**
     * Cached entries array, looped by compatible and startableNow.
     */
    private val allInteractions = PetInteraction.entries.toTypedArray()

    /** Reused lookup key, so map probes allocate nothing. */
    private val probe = PairKey(UUID(0L, 0L), UUID(0L, 0L))
    /**
     * Friend test for the local player, passed to permissions.allows on every permits call.
     */
    private val localFriend: (UUID) -> Boolean = { FriendsRepository.isFriend(it) }
    /**
     * Live sessions; every loop that removes from it walks indices in reverse so removeAt does not
     * skip the next entry.
     */
    private val sessions = ArrayList<Session>()
    /**
     * Host time at which each pair's cooldown ends; expired entries are swept whenever finish
     * runs.
     */
    private val cooldowns = HashMap<PairKey, Double>()
    /**
     * Host time until which partner skips a pair; expired entries are swept at the start of each
     * pairing pass.
     */
    private val refusals = HashMap<PairKey, Double>()

    /** This tick's pairing candidates, sorted by (owner x, owner). */
    private val order = ArrayList<PetManager.Pet>()
    /**
     * Last tick handled, so the per tick work runs once even when several frames fall in one tick.
     */
    private var lastTick = Long.MIN_VALUE
    /**
     * Tick at which pairing last ran, given to PetTimers.due to space passes PAIR_TICKS apart.
     */
    private var lastPairTick = Long.MIN_VALUE
    /**
     * Bumped each tick; a pet whose pairSeen or pairListed equals it was seen or listed this tick,
     * so no per pet reset is needed.
     */
    private var generation = 0

    /**
     * Read from the config on every access, so a change to the local setting applies at the next
     * eligibility or permission check.
     */
    @JvmStatic
    val ownPetPlay: PetPlay get() = PolyPlusCosmeticsConfig.petPlay

    /**
     * Passes a full snapshot of play settings and friend lists straight to permissions.
     */
    @JvmStatic
    fun applyPetPlaySnapshot(players: Collection<UUID>, off: Collection<UUID>, friends: Map<UUID, Collection<UUID>>) =
        permissions.applySnapshot(players, off, friends)

    /**
     * Applies one owner's own setting. `friends` is that owner's friend list, used when the setting is friends-only.
     */
    @JvmStatic
    fun setPetPlay(owner: UUID, play: PetPlay, friends: Collection<UUID>) =
        permissions.applyChange(owner, play, friends)

    /**
     * Drops the stored play settings of the given owners.
     */
    @JvmStatic
    fun forgetPetPlay(owners: Collection<UUID>) = permissions.forget(owners)

    /**
     * Drops every stored play setting.
     */
    @JvmStatic
    fun clearPetPlay() = permissions.clear()

    /** One live play between the pets of two owners. */
    private class Session(
        val key: PairKey,
        val interaction: PetInteraction,
        val firstPet: PetManager.Pet,
        val secondPet: PetManager.Pet,
        /** Host time at detection; caps how long the pets may take to reach their marks. */
        val begunAt: Double,
        /** Mid point of the accepted layout, which the anchors are shifted from. */
        val midX: Double, val midY: Double, val midZ: Double,
        /** Horizontal distance between the two owners when the play began. */
        val ownerGap: Double,
        /** Meeting base at detection, used to count sessions near a new one. */
        val baseX: Double, val baseY: Double, val baseZ: Double,
        val aRides: Boolean, val bRides: Boolean,
        /** Each owner's position at detection; a shoulder copies a fixed share of how much its owner moved since. */
        val aOwnerX: Double, val aOwnerY: Double, val aOwnerZ: Double,
        val bOwnerX: Double, val bOwnerY: Double, val bOwnerZ: Double,
        val seconds: Double,
        /** True when either role carries an authored timeline, so the session is measured on the role clock. */
        val roleTimed: Boolean,
    ) {
        /** Host time once both pets are in place, or NaN while still walking to the play. */
        var startedAt = Double.NaN

        /** Role clock once both pets are in place, or NaN while they walk. */
        var startedClock = Double.NaN

        /** Shoulder marks track their owner and can walk off mid play, so the session re finds them each tick. */
        val shoulder: Boolean get() = aRides || bRides
    }

    /** Unordered owner pair, smaller owner first, so both directions share one map entry. */
    private class PairKey(var first: UUID, var second: UUID) {
        /**
         * Compares field by field in order, so both keyOf and probeOf put the smaller owner first
         * to make the two directions match.
         */
        override fun equals(other: Any?) =
            other is PairKey && other.first == first && other.second == second

        /**
         * Hash depends on field order, consistent with equals.
         */
        override fun hashCode() = first.hashCode() * 31 + second.hashCode()
    }

    /** Drops sessions, cooldowns and held directives. */
    internal fun reset() {
        // Clears both directives of every live session so no pet is left held after the reset.
        for (session in sessions) {
            session.firstPet.body.directive.clear()
            session.secondPet.body.directive.clear()
        }
        sessions.clear()
        cooldowns.clear()
        refusals.clear()
        // Listed pets lose their notice, so the next pass starts noticing from scratch.
        for (i in order.indices) {
            order[i].notice = null
        }
        order.clear()
        // Drops the level references held for the settle probes and the pairing rules.
        solidLevel = null
        Pairs.level = null
        // Both tick markers return to their minimum so the next update redoes its per tick work
        // rather than returning early.
        lastTick = Long.MIN_VALUE
        lastPairTick = Long.MIN_VALUE
    }

    /**
     * Runs every frame: sessions that have played their length end at once, the rest of the work runs once per
     * tick, and pairing once every [PAIR_TICKS] ticks.
     */
    internal fun update(
        pets: List<PetManager.Pet>, local: UUID, level: class_638,
        now: Double, clock: Double,
    ) {
        // Runs before the tick gate, so a session ends on the frame its length passes rather than
        // up to a tick later.
        endPlayed(now, clock)
        // Counts 0.05 second ticks from host time: now 1.0 gives 20.0 before flooring, and the
        // epsilon keeps a quotient such as 19.9999999 from flooring to 19.
        val tick = floor(now / 0.05 + TICK_EPSILON).toLong()
        // Later frames of the same tick stop here, after endPlayed.
        if (tick == lastTick) return
        lastTick = tick

        // Mark this tick's visible set, then drop every session whose pets are no longer seen or fit.
        generation++
        for (pet in pets) pet.pairSeen = generation
        // Reverse order lets removeAt drop the current session without shifting one still to be
        // visited.
        for (s in sessions.indices.reversed()) {
            val session = sessions[s]
            // For shoulder sessions follow moves the marks before marksTaken checks them; other
            // sessions check their fixed marks first, as sessionEnds lays out.
            if (sessionEnds(session.shoulder, { ends(session, local, now) }, { follow(session, level) }, { marksTaken(session) })) {
                finish(session, now)
                sessions.removeAt(s)
            } else if (session.startedClock.isNaN()) {
                // Reached only while the pets still walk; once startedClock is set, neither this
                // nor the approach timeout applies.
                if (session.firstPet.body.arrived && session.secondPet.body.arrived) {
                    // Both pets reached their marks: start the role clocks and cheer them up.
                    session.startedAt = now
                    // Stamping startedClock ends the walking phase, which endPlayed and the nap
                    // check in ends both read.
                    session.startedClock = clock
                    // Both directives get the same host time and clock, so the two role ages stay
                    // in step.
                    session.firstPet.body.directive.also { it.startedAt = now; it.startedClock = clock }
                    session.secondPet.body.directive.also { it.startedAt = now; it.startedClock = clock }
                    session.firstPet.body.cheer(MOOD_PLAY)
                    session.secondPet.body.cheer(MOOD_PLAY)
                } else if (now - session.begunAt >= APPROACH_SECONDS) {
                    // A pet never reached its mark: drop the play so neither stays held.
                    finish(session, now)
                    sessions.removeAt(s)
                }
            }
        }
        // Session upkeep above ran every tick; from here on only pairing ticks continue.
        if (!PetTimers.due(tick, lastPairTick, PAIR_TICKS)) return
        lastPairTick = tick

        // Expired refusals go first, so pairs whose refusal has run out can be probed again in
        // this pass.
        refusals.values.removeIf { it <= now }

        // gather must come before notice, which walks the order list it rebuilds.
        gather(pets, local, now)
        notice(now, level, local)

        // Starts plays for pets that notice each other.
        for (i in order.indices) {
            val p = order[i]
            val q = p.notice ?: continue
            // Only mutual notices count, and only the pet with the smaller owner begins, so each
            // pair is tried once per pass; two pets of one owner never notice each other, since
            // gapSq makes their gap infinite.
            if (q.notice !== p || p.owner > q.owner) continue
            if (p.body.directive.active || q.body.directive.active) continue

            // The later of the two notice starts counts, so both sides must have held the notice
            // NOTICE_SECONDS: a notice changed 1.0 s ago on one side waits 0.5 s more.
            val noticedAt = maxOf(p.noticeSince, q.noticeSince)
            if (now - noticedAt < NOTICE_SECONDS) continue
            // noticeReadyAt holds the pair's cooldown end, or the retry time set after a failed
            // begin.
            if (now < p.noticeReadyAt) continue
            if (now < q.noticeReadyAt) continue

            // keyOf builds a fresh key because the session stores it; the shared probe would be
            // overwritten by the next lookup.
            if (!begin(keyOf(p.owner, q.owner), p, q, level, now)) {
                // Slots or room ran out. Rate limit the retry so a blocked pair is not searched every pass.
                p.noticeReadyAt = now + RETRY_SECONDS
                q.noticeReadyAt = now + RETRY_SECONDS
            }
        }
    }

    /** Rebuilds [order] from this tick's candidates and sorts it by (owner x, owner). */
    private fun gather(pets: List<PetManager.Pet>, local: UUID, now: Double) {
        // Compacts order in place; kept is the write index for pets that stay.
        var kept = 0
        for (i in order.indices) {
            val pet = order[i]
            // Keep pets still seen this tick and still candidates; the rest lose their notice.
            if (pet.pairSeen == generation && candidate(pet, local, now)) {
                order[kept++] = pet
                // Marks the pet listed so the loop over all pets below does not add it twice.
                pet.pairListed = generation
            } else {
                pet.notice = null
            }
        }
        // Trims the leftover tail from the end, so each removal moves nothing.
        while (order.size > kept) order.removeAt(order.size - 1)
        for (pet in pets) {
            // Newly eligible pets join with no notice, so their notice timer starts when notice
            // first picks a partner.
            if (pet.pairListed != generation && candidate(pet, local, now)) {
                pet.pairListed = generation
                pet.notice = null
                order.add(pet)
            }
        }
        // Insertion sort by (owner x, owner): the list is mostly sorted already, so this stays near linear.
        // Ties in x are ordered by owner, which keeps pairing independent of iteration order.
        for (i in 1 until order.size) {
            val pet = order[i]
            var j = i - 1
            // sortsAfter is strict, so equal entries keep their order and the sort is stable.
            while (j >= 0 && order[j].sortsAfter(pet)) {
                order[j + 1] = order[j]
                j--
            }
            order[j + 1] = pet
        }
    }

    /** The [PetPairRules] bound to the current sweep; one persistent instance, so pairing allocates nothing per frame. */
    private object Pairs : PetPairRules<PetManager.Pet> {
        /**
         * Set by notice before each sweep; read by cooling, refused and refuse.
         */
        var now = 0.0
        /**
         * Set only for the sweep and nulled afterwards by notice, so startable fails when called
         * outside a sweep.
         */
        var level: class_638? = null
        var local: UUID? = null

        /**
         * Scan key for partner's cutoff, the same owner x that order is sorted by.
         */
        override fun x(pet: PetManager.Pet) = pet.ownerState.x
        override fun gapSq(p: PetManager.Pet, q: PetManager.Pet) = PetInteractions.gapSq(p, q)

        override fun compatible(p: PetManager.Pet, q: PetManager.Pet): Boolean {
            // Fail closed if invoked outside the sweep that supplies the local player.
            val local = local ?: return false
            return PetInteractions.compatible(p, q) && permits(p, q, local)
        }

        /**
         * Uses the cooldown map against the sweep's time.
         */
        override fun cooling(p: PetManager.Pet, q: PetManager.Pet) = cooling(p, q, now)

        override fun startable(p: PetManager.Pet, q: PetManager.Pet): Boolean {
            // Fail closed if invoked outside the sweep that supplies the level.
            val level = level ?: return false
            return startableNow(p, q, level)
        }

        /**
         * Tie break for equal gaps: the pet with the smaller owner id wins.
         */
        override fun before(q: PetManager.Pet, best: PetManager.Pet) = q.owner < best.owner

        /**
         * Looks up through the shared probe, so no key is allocated; a pair with no entry is never
         * refused.
         */
        override fun refused(p: PetManager.Pet, q: PetManager.Pet) =
            (refusals[probeOf(p.owner, q.owner)] ?: Double.NEGATIVE_INFINITY) > now

        override fun refuse(p: PetManager.Pet, q: PetManager.Pet) {
            // Stored under a fresh key, since the map keeps it.
            refusals[keyOf(p.owner, q.owner)] = now + REFUSE_SECONDS
        }
    }

    /**
     * Sets each candidate's notice to its best partner, restarting the notice timer when the partner changes. The
     * new notice is ready once the pair's cooldown has passed.
     */
    private fun notice(now: Double, level: class_638, local: UUID) {
        // Binds the sweep's time, level and local player to Pairs before partner runs.
        Pairs.now = now
        Pairs.level = level
        Pairs.local = local
        // The finally block nulls level and player even when partner throws, so Pairs fails closed
        // outside a sweep.
        try {
            for (i in order.indices) {
                val p = order[i]
                val best = partner(order, i, Pairs)
                // Identity compare: only a change of partner restarts noticeSince, so a steady
                // notice keeps its age across passes.
                if (best !== p.notice) {
                    p.notice = best
                    p.noticeSince = now
                    // No partner means never ready; a partner with no cooldown entry is ready at
                    // once, since negative infinity is below any time.
                    p.noticeReadyAt = if (best == null) Double.POSITIVE_INFINITY
                        else cooldowns[probeOf(p.owner, best.owner)] ?: Double.NEGATIVE_INFINITY
                }
            }
        } finally {
            Pairs.level = null
            Pairs.local = null
        }
    }

    /**
     * Finds the nearest compatible, startable partner for `order[i]` in a list sorted by x, scanning each side
     * until the x gap leaves notice range or the candidate and probe budgets run out. Equal distances go to the
     * partner [PetPairRules.before] prefers. A pair that fails [PetPairRules.startable] is refused for a while.
     */
    internal fun <T> partner(order: List<T>, i: Int, rules: PetPairRules<T>): T? {
        val p = order[i]
        var best: T? = null
        // Starts at the notice range squared, 64; with no best yet nearer needs a strictly smaller
        // gap, so a pet exactly 8 blocks away is never taken.
        var bestSq = NOTICE_BLOCKS * NOTICE_BLOCKS
        var checked = 0
        var probes = 0
        // Walk outward while the x gap alone could still be in range and neither budget is spent.
        for (j in i - 1 downTo 0) {
            val q = order[j]
            if (checked >= MAX_CANDIDATES || probes >= MAX_PROBES ||
                rules.x(p) - rules.x(q) > NOTICE_BLOCKS) break
            val gap = rules.gapSq(p, q)
            // Within x range but out of range by full distance; keep scanning without counting it.
            if (gap > NOTICE_BLOCKS * NOTICE_BLOCKS) continue
            if (rules.compatible(p, q) && !rules.cooling(p, q) && !rules.refused(p, q)) {
                // A qualifying pet that is not nearer counts against the candidate budget without
                // spending a probe.
                if (!nearer(gap, q, bestSq, best, rules)) {
                    checked++
                    continue
                }
                // Counted before the startable call, since that call can search the level.
                probes++
                if (!rules.startable(p, q)) {
                    // A failed probe is refused for REFUSE_SECONDS, so later passes skip it
                    // without another search.
                    rules.refuse(p, q)
                    continue
                }
                // A nearer startable pet becomes the best; later pets must beat its gap.
                checked++
                bestSq = gap
                best = q
            }
        }
        // Budgets reset, so each side gets its own MAX_CANDIDATES and MAX_PROBES, while bestSq
        // carries over and the right side must beat the left's best.
        checked = 0
        probes = 0
        // Right side, walking toward larger owner x under the same rules.
        for (j in i + 1 until order.size) {
            val q = order[j]
            if (checked >= MAX_CANDIDATES || probes >= MAX_PROBES ||
                rules.x(q) - rules.x(p) > NOTICE_BLOCKS) break
            val gap = rules.gapSq(p, q)
            if (gap > NOTICE_BLOCKS * NOTICE_BLOCKS) continue
            if (rules.compatible(p, q) && !rules.cooling(p, q) && !rules.refused(p, q)) {
                if (!nearer(gap, q, bestSq, best, rules)) {
                    checked++
                    continue
                }
                probes++
                if (!rules.startable(p, q)) {
                    rules.refuse(p, q)
                    continue
                }
                checked++
                bestSq = gap
                best = q
            }
        }
        // Null when no pet on either side was compatible, free of cooldown and refusal, in range
        // and startable.
        return best
    }

    /**
     * True when this pet belongs after other: larger owner x, or equal x and larger owner id.
     */
    private fun PetManager.Pet.sortsAfter(other: PetManager.Pet): Boolean {
        val px = ownerState.x; val qx = other.ownerState.x
        return px > qx || (px == qx && owner > other.owner)
    }

    /**
     * A strictly smaller gap wins; an exact tie wins only against an existing best that before
     * ranks lower. Example: two gaps of 9.0, the smaller owner id is kept.
     */
    private fun <T> nearer(gap: Double, q: T, bestSq: Double, best: T?, rules: PetPairRules<T>) =
        gap < bestSq || (gap == bestSq && best != null && rules.before(q, best))

    /** Whether [pet] may take part in pairing: eligible, not already playing, and with a free owner. */
    private fun candidate(pet: PetManager.Pet, local: UUID, now: Double) =
        eligible(pet, local, now) && !pet.body.directive.active && PetBrain.ownerFree(pet)

    /** Whether this pairing sits in its cooldown. */
    private fun cooling(p: PetManager.Pet, q: PetManager.Pet, now: Double) =
        (cooldowns[probeOf(p.owner, q.owner)] ?: Double.NEGATIVE_INFINITY) > now

    /** Squared distance between two owners, infinite for the same owner. */
    private fun gapSq(p: PetManager.Pet, q: PetManager.Pet): Double {
        // Pets of one owner never pair, because an infinite gap fails every range test in partner.
        if (p.owner == q.owner) return Double.POSITIVE_INFINITY
        val dx = p.ownerState.x - q.ownerState.x
        val dy = p.ownerState.y - q.ownerState.y
        val dz = p.ownerState.z - q.ownerState.z
        return dx * dx + dy * dy + dz * dz
    }

    /** Whether [pet]'s started role is a celebrating one: any greet, or a play without authored roles. */
    internal fun celebrating(pet: PetManager.Pet): Boolean {
        // A role counts only once started; a pet still walking to its mark never celebrates.
        val directive = pet.body.directive
        if (!directive.started) return false
        return when (directive.interaction) {
            PetInteraction.Greet -> true
            PetInteraction.Play -> !directive.authored
            else -> false
        }
    }

    /**
     * Seconds into [pet]'s role on its role clock. Returns `0f` when idle and `-1f` when a role is active but not
     * yet started.
     */
    internal fun interactionTime(pet: PetManager.Pet, clock: Double): Float {
        // An inactive directive reads as time 0 so idle pets report no role age.
        val directive = pet.body.directive
        if (!directive.active) {
            return 0f
        }
        return if (directive.started) {
            roleAge(directive, clock)
        } else {
            -1f
        }
    }

    /** Seconds this role has run since it started on the pet's own clock. */
    internal fun roleAge(directive: PetDirective, clock: Double): Float =
        if (directive.startedClock.isNaN()) 0f else (clock - directive.startedClock).coerceAtLeast(0.0).toFloat()

    /** Whether a play that began at [startedClock] has lasted [seconds] by [clock]. */
    internal fun played(startedClock: Double, seconds: Double, clock: Double) =
        !startedClock.isNaN() && clock - startedClock >= seconds

    /**
     * Whether a session has run its length: on the role clock when its roles carry authored timing, else on host
     * time.
     */
    internal fun sessionPlayed(
        roleTimed: Boolean, startedAt: Double, startedClock: Double,
        seconds: Double, now: Double, clock: Double,
    ): Boolean = if (roleTimed) played(startedClock, seconds, clock) else played(startedAt, seconds, now)

    /** Whether either shared role carries an authored timeline. */
    internal fun roleTimed(vararg roles: PetSharedRole?): Boolean = roles.any { it != null && it.seconds > 0.0 }

    /**
     * Sessions still walking have NaN starts, so played is false for them and only the tick pass
     * can end them.
     */
    private fun endPlayed(now: Double, clock: Double) {
        // Ends every session that has played its length, each frame rather than once per tick.
        for (s in sessions.indices.reversed()) {
            val session = sessions[s]
            // Example: roleTimed false, startedAt 10.0 and seconds 4.0 end the session on the
            // first frame with now at or past 14.0.
            if (sessionPlayed(
                    session.roleTimed, session.startedAt, session.startedClock,
                    session.seconds, now, clock,
                )
            ) {
                finish(session, now)
                sessions.removeAt(s)
            }
        }
    }

    /** Shallow fitness: present this tick, loaded asset, consent gate, out of combat. */
    private fun eligible(pet: PetManager.Pet, local: UUID, now: Double): Boolean {
        // A pet absent this frame or with no asset is never eligible.
        if (!pet.present || pet.asset == null) return false
        // The owner's play setting, checked together with the local player and their own setting,
        // gates the pet before any pairing.
        if (!permissions.plays(pet.owner, local, ownPetPlay)) return false
        return !pet.ownerState.inCombat(now)
    }

    /** Whether both owners' pet play settings let these two pets play together. */
    private fun permits(p: PetManager.Pet, q: PetManager.Pet, local: UUID): Boolean =
        permissions.allows(p.owner, q.owner, local, ownPetPlay, localFriend)

    /**
     * Whether [session] must end: a pet gone or unfit, owners too far apart, or a started nap interrupted by an
     * owner.
     */
    private fun ends(session: Session, local: UUID, now: Double): Boolean {
        // The session's pets are checked again each tick against the same rules that let them
        // pair.
        val a = session.firstPet
        val b = session.secondPet
        // A pet not seen this tick carries an older generation and ends the session.
        if (a.pairSeen != generation || b.pairSeen != generation) return true
        if (!eligible(a, local, now) || !eligible(b, local, now) || !permits(a, b, local)) return true
        // An owner that is no longer free ends the play.
        if (!PetBrain.ownerFree(a) || !PetBrain.ownerFree(b)) return true

        // Measured between owners, not pets, with the same gapSq pairing uses.
        if (gapSq(a, b) > APART_BLOCKS * APART_BLOCKS) return true
        // Only shoulder sessions: owners 3 blocks apart at detection end the play once more than 5
        // apart horizontally.
        if (session.shoulder && ownerGap(a, b) > session.ownerGap + OWNERS_APART_BLOCKS) return true

        // A nap ends on flag 16 of either owner only after it has started; while the pets still
        // walk the flag alone does not end it.
        return session.interaction == PetInteraction.Nap && !session.startedClock.isNaN() &&
            (a.ownerState.flag(16) || b.ownerState.flag(16))
    }

    /**
     * Whether a session should go. A shoulder session first re finds its marks through [follows], any other
     * checks its marks first; each stops at the first reason to end.
     */
    internal inline fun sessionEnds(
        shoulder: Boolean, ends: () -> Boolean, follows: () -> Boolean, marksTaken: () -> Boolean,
    ): Boolean = if (shoulder) ends() || !follows() || marksTaken() else ends() || marksTaken() || !follows()

    /** Whether a pet in [session] has walked off its mark, or an owner stands in one of the marks. */
    private fun marksTaken(session: Session): Boolean =
        walkedOff(session.firstPet) || walkedOff(session.secondPet) || occupied(session)

    /**
     * Moves a shoulder session's marks and anchors by how the riders' owners moved since detection, and returns
     * whether both moved marks still fit. Any other session is left as it is.
     */
    private fun follow(session: Session, level: class_638): Boolean {
        // Marks of non shoulder sessions stay where begin put them, and they always count as
        // fitting.
        if (!session.shoulder) return true

        // shift fills the shared shift array read on the next line.
        shift(session)
        val dx = shift[0]; val dy = shift[1]; val dz = shift[2]
        var fits = true
        // The settle probes read solidLevel; it is set for this loop only and cleared in finally,
        // even on the early return for a missing asset.
        solidLevel = level
        try {
            for (seat in 0 until 2) {
                val pet = if (seat == 0) session.firstPet else session.secondPet
                // A pet that lost its asset fails the follow, which ends the session.
                val asset = pet.asset ?: return false
                val au = pet.body.directive
                val lift = roleLift(au, asset, session.interaction, au.role)
                // Each mark moves from its base mark by the shift and is settled again; both seats
                // are settled even after the first fails.
                val moved = shiftMark(
                    au, asset.archetype, dx, dy, dz, lift,
                    PetSimulation.halfWidth(asset), PetSimulation.height(asset),
                    levelGround, levelSolid,
                )
                fits = fits && moved
            }
        } finally {
            solidLevel = null
        }

        // Anchors move by the same shift from the session's mid point, so authored offsets stay
        // around the moved anchor.
        for (seat in 0 until 2) {
            val pet = if (seat == 0) session.firstPet else session.secondPet
            val au = pet.body.directive
            au.anchorX = session.midX + dx
            au.anchorZ = session.midZ + dz
            // An authored walker's anchor sits at its mark's height.
            val asset = pet.asset
            // A pet without an asset takes the shifted mid height; otherwise anchorY decides
            // between its mark height and the shifted height.
            au.anchorY = if (asset == null) (session.midY + dy) else anchorY(au, asset, session.midY + dy)
        }
        return fits
    }

    /** Writes into [shift] how far a shoulder session's marks move this tick. */
    private fun shift(session: Session) {
        // Owner movement is measured from the positions stored at detection, not from the last
        // tick.
        val a = session.firstPet.ownerState
        val b = session.secondPet.ownerState
        markShift(
            shift, session.aRides,
            a.x - session.aOwnerX, a.y - session.aOwnerY, a.z - session.aOwnerZ,
            session.bRides, b.x - session.bOwnerX, b.y - session.bOwnerY, b.z - session.bOwnerZ,
        )
    }

    /**
     * The marks' shift from each owner's movement: a lone rider's owner moves them whole, two riders share the
     * movement evenly, and an owner whose pet does not ride moves nothing.
     */
    internal fun markShift(
        out: DoubleArray,
        aRides: Boolean, aDx: Double, aDy: Double, aDz: Double,
        bRides: Boolean, bDx: Double, bDy: Double, bDz: Double,
    ) {
        // Example: only A rides, so aShare 1.0 and bShare 0.0; both ride, 0.5 each; only B rides,
        // 0.0 and 1.0; neither rides, no shift.
        val aShare = if (!aRides) 0.0 else if (bRides) 0.5 else 1.0
        val bShare = if (bRides) 1.0 - aShare else 0.0
        out[0] = aDx * aShare + bDx * bShare
        out[1] = aDy * aShare + bDy * bShare
        out[2] = aDz * aShare + bDz * bShare
    }

    /** Horizontal distance between the two owners. */
    private fun ownerGap(p: PetManager.Pet, q: PetManager.Pet): Double {
        // Height is left out, so owners on different floors right above each other count as close.
        val dx = p.ownerState.x - q.ownerState.x
        val dz = p.ownerState.z - q.ownerState.z
        return sqrt(dx * dx + dz * dz)
    }

    /** Whether [pet]'s play spot has no room left; a pet without an asset counts as off its mark. */
    private fun walkedOff(pet: PetManager.Pet): Boolean {
        // A pet that lost its asset counts as off its mark.
        val asset = pet.asset ?: return true
        val a = pet.body.directive
        // Negative room at the role's spot counts as walked off.
        return spotRoom(pet, asset, a.interaction, a.role) < 0.0
    }

    /** Play room at the spot where [pet]'s role stands. */
    private fun spotRoom(pet: PetManager.Pet, asset: PetAsset, interaction: PetInteraction?, role: Int): Double {
        // Writes the spot into reach, then measures the room there.
        playSpot(reach, pet.body.directive, interaction, role, pet.ownerState.x, pet.ownerState.z)
        return PetBrain.playRoom(pet, asset, reach[0], reach[1], reach[2])
    }

    /**
     * Where a pet's role stands: its mark, or for a circling role the point of its circle nearest the owner's far
     * side, away from the owner.
     */
    internal fun playSpot(
        out: DoubleArray, directive: PetDirective, interaction: PetInteraction?, role: Int, ownerX: Double, ownerZ: Double,
    ) {
        // Height always comes from the mark, even for a circling role.
        out[1] = directive.markY
        // Only an unauthored chase, and role A of an unauthored follow, circle; every other role
        // stands on its mark.
        val circling = !directive.authored && (
            interaction == PetInteraction.Chase || (interaction == PetInteraction.Follow && role == 0)
        )
        if (!circling) {
            out[0] = directive.markX
            out[2] = directive.markZ
            return
        }
        // Example: circle centred at (0, 0) with radius 2 and the owner at (3, 0): dx -3, length
        // 3, spot (-2, 0), opposite the owner.
        val dx = directive.circleX - ownerX
        val dz = directive.circleZ - ownerZ
        val length = sqrt(dx * dx + dz * dz)
        if (length < 1e-4) {
            // Owner on the circle's centre: use the circle's +x edge.
            out[0] = directive.circleX + directive.circleRadius
            out[2] = directive.circleZ
            return
        }
        // Steps the radius from the centre along the direction away from the owner.
        out[0] = directive.circleX + dx / length * directive.circleRadius
        out[2] = directive.circleZ + dz / length * directive.circleRadius
    }

    private fun finish(session: Session, now: Double) {
        // Both directives and arrival flags reset, so neither pet stays held and a later session
        // waits for a fresh arrival.
        session.firstPet.body.directive.clear()
        session.secondPet.body.directive.clear()
        session.firstPet.body.arrived = false
        session.secondPet.body.arrived = false
        // Notices drop, so a new pairing must build up NOTICE_SECONDS again.
        session.firstPet.notice = null
        session.secondPet.notice = null
        // Keyed to the session's own pair, so the cooldown holds even after either pet leaves view; expired
        // entries are swept here.
        cooldowns.values.removeIf { it <= now }
        // A session ended at now 100 blocks this pair until 160.
        cooldowns[session.key] = now + COOLDOWN_SECONDS
    }

    /** Builds and places a play between two noticing pets, when slots and room both allow. */
    private fun begin(
        key: PairKey,
        p: PetManager.Pet,
        q: PetManager.Pet,
        level: class_638,
        now: Double,
    ): Boolean {
        // A pet without an asset cannot play; nothing has been placed yet.
        val pAsset = p.asset ?: return false
        val qAsset = q.asset ?: return false

        // Slots and room at the shared base first, so overload is rejected before any choice below.
        meetBase(p, pAsset, q, qAsset, level)
        // meetBase wrote the base into spot; it is copied out because later meet calls overwrite
        // spot.
        val bx = spot[0]; val by = spot[1]; val bz = spot[2]

        // Counts sessions whose bases lie within BUDGET_BLOCKS of this base.
        var active = 0
        for (session in sessions) {
            if (near(session.baseX, session.baseY, session.baseZ, bx, by, bz)) active++
        }
        if (active >= MAX_ACTIVE) return false
        // Both pets need room at the base; the smaller room decides.
        val baseRoom = minOf(
            PetBrain.playRoom(p, pAsset, bx, by, bz),
            PetBrain.playRoom(q, qAsset, bx, by, bz),
        )
        if (baseRoom < MARK_ROOM) return false

        // Order by wearer id, so every client lays the pair out the same way.
        val pWearer = CosmeticWearers.wearerId(p.owner)
        val qWearer = CosmeticWearers.wearerId(q.owner)
        // Unsigned compare, so ids with the top bit set sort after the rest; equal ids put p
        // first.
        val pFirst = java.lang.Long.compareUnsigned(pWearer, qWearer) <= 0
        val first = if (pFirst) p else q
        val second = if (pFirst) q else p
        val firstAsset = first.asset ?: return false
        val secondAsset = second.asset ?: return false

        // A clip supported in only one role order must play that way round; either order of a symmetric pair may.
        val firstLeads: (PetInteraction) -> Boolean =
            { supports(firstAsset, it, ROLE_A) && supports(secondAsset, it, ROLE_B) }
        val secondLeads: (PetInteraction) -> Boolean =
            { supports(secondAsset, it, ROLE_A) && supports(firstAsset, it, ROLE_B) }
        // Interactions the pair can play in at least one role order; if none, begin fails.
        val candidates = PetInteraction.entries.filter { firstLeads(it) || secondLeads(it) }
        if (candidates.isEmpty()) return false

        // One seed for the pair, from plusrenderer.
        val seed = try {
            // Wearer ids go in first pet order, and both cosmetic ids are packed into one long,
            // first in the high 32 bits and second in the low 32: ids 5 and 7 give 5 shl 32 or 7.
            Renderer.pairSeed(
                if (pFirst) pWearer else qWearer,
                if (pFirst) qWearer else pWearer,
                (first.cosmeticId.toLong() shl 32) or (second.cosmeticId.toLong() and PET_ID_MASK),
            )
        } catch (e: LinkageError) {
            // plusrenderer not available: pairing stays dormant.
            LOGGER.debug("plusrenderer is not available to pair pets", e)
            // Nothing has been placed yet, so giving up here leaves no directive to clear.
            return false
        }
        // Chase radius from base room: room 2.5 gives 2.0, while room 1.8 gives 1.3, below
        // MIN_CHASE_RADIUS, so chase is not startable here.
        val chaseRadius = minOf(CHASE_RADIUS, baseRoom - MARK_ROOM)
        // Bit 34 of the seed picks the side the mark search prefers on ties; bit 32 picks the
        // leader and bit 33 the chase spin.
        val tieSide = (seed ushr 34) and 1L == 0L
        // When both orders work, the seed picks which pet leads.
        val firstIsA: (PetInteraction) -> Boolean = { interaction ->
            if (firstLeads(interaction) && secondLeads(interaction)) {
                (seed ushr 32) and 1L == 0L
            } else {
                // With one order only, that order decides; an interaction neither order supports
                // never reaches here, since candidates exclude it.
                firstLeads(interaction)
            }
        }
        // The shared base is the same on every client; a local spot between the pets themselves is used when the
        // chosen play fits there.
        sharedMeet.set(bx, by, bz, first.ownerState.x, first.ownerState.z, second.ownerState.x, second.ownerState.z)
        // local stays null for shoulder pairs; otherwise it holds localMeet, filled just below.
        val local = if (
            pAsset.archetype == PetArchetype.Shoulder || qAsset.archetype == PetArchetype.Shoulder
        ) {
            // Shoulder pets stay with their owners, so only the shared base is used.
            null
        } else {
            // The local spot starts midway between the pets' bodies and drops to ground through
            // meet.
            meet((p.body.x + q.body.x) / 2.0, (p.body.y + q.body.y) / 2.0, (p.body.z + q.body.z) / 2.0, level)
            // localMeet takes body positions, so its axis runs between the pets rather than
            // between the owners.
            localMeet.set(spot[0], spot[1], spot[2], first.body.x, first.body.z, second.body.x, second.body.z)
        }
        // Heading of the last layout that succeeded; begin anchors both roles along it.
        var toward = 0f
        // choose may run fits up to three times; each run rewrites marks and arranged, so the
        // state left by the last successful run is what the code below reads.
        val interaction = choose(candidates, seed, sharedMeet, local, fits = { interaction, meet ->
            if (!startable(interaction, first, second, chaseRadius)) {
                false
            } else {
                val leads = firstIsA(interaction)
                // axis is the unit direction from A's side to B's at this meet spot, read by
                // layout next.
                meetAxis(axis, meet, leads)
                val layout = layout(
                    level, interaction, if (leads) first else second, if (leads) second else first, seed)
                when {
                    layout == null -> false
                    // arrange tries mid points near the meet spot and leaves marks placed only
                    // when one fits.
                    arrange(layout, meet.x, meet.y, meet.z, tieSide) -> {
                        toward = layout.toward
                        true
                    }

                    else -> {
                        // Clear the failed attempt's marks before the next one.
                        layout.firstPet.body.directive.clear()
                        layout.secondPet.body.directive.clear()
                        false
                    }
                }
            }
        }) ?: return false
        // The same leader fits used, since firstIsA depends only on the interaction and the seed.
        val leads = firstIsA(interaction)
        val a = if (leads) first else second
        val b = if (leads) second else first
        val aAsset = a.asset ?: return false
        val bAsset = b.asset ?: return false
        val aRole = a.body.directive
        val bRole = b.body.directive

        // Anchor both roles at the accepted layout's mid point, facing along its axis.
        val cx = arranged[0]; val cy = arranged[1]; val cz = arranged[2]
        // Both roles share one anchor and yaw, so authored offsets are placed around one point.
        for (au in arrayOf(aRole, bRole)) {
            au.anchorX = cx
            au.anchorZ = cz
            au.anchorYaw = toward
        }
        // An authored walker anchors at its settled mark height; any other role anchors at the
        // layout's ground height.
        aRole.anchorY = anchorY(aRole, aAsset, cy)
        bRole.anchorY = anchorY(bRole, bAsset, cy)
        aRole.interaction = interaction
        aRole.role = ROLE_A
        aRole.partner = b
        bRole.interaction = interaction
        bRole.role = ROLE_B
        bRole.partner = a
        // Arrival resets so update starts the role clocks only after both pets walk to these new
        // marks.
        a.body.arrived = false
        b.body.arrived = false
        // Remember where the marks were placed; a shoulder session shifts them from here.
        aRole.baseMarkX = aRole.markX
        aRole.baseMarkY = aRole.markY
        aRole.baseMarkZ = aRole.markZ
        bRole.baseMarkX = bRole.markX
        bRole.baseMarkY = bRole.markY
        bRole.baseMarkZ = bRole.markZ

        // A shared role counts only when the placed directive is authored.
        val aShared = aAsset.sharedRole(interaction, ROLE_A)?.takeIf { aRole.authored }
        val bShared = bAsset.sharedRole(interaction, ROLE_B)?.takeIf { bRole.authored }
        // Owner gap and owner positions at detection are stored so ends and shift can measure
        // drift from them.
        val session = Session(
            key, interaction, a, b, now, cx, cy, cz, ownerGap(a, b),
            baseX = bx, baseY = by, baseZ = bz,
            aRides = aAsset.archetype == PetArchetype.Shoulder,
            bRides = bAsset.archetype == PetArchetype.Shoulder,
            aOwnerX = a.ownerState.x, aOwnerY = a.ownerState.y, aOwnerZ = a.ownerState.z,
            bOwnerX = b.ownerState.x, bOwnerY = b.ownerState.y, bOwnerZ = b.ownerState.z,
            seconds = sessionSeconds(interaction, aShared, bShared),
            roleTimed = roleTimed(aShared, bShared),
        )
        sessions.add(session)

        return true
    }

    /**
     * Writes into [spot] the base this pair meets around: beside the perched pet's owner, towards the other owner,
     * when exactly one pet rides a shoulder, else midway between the owners.
     */
    private fun meetBase(
        p: PetManager.Pet, pAsset: PetAsset, q: PetManager.Pet, qAsset: PetAsset, level: class_638,
    ) {
        val pShoulder = pAsset.archetype == PetArchetype.Shoulder
        val qShoulder = qAsset.archetype == PetArchetype.Shoulder
        // perched is set only when exactly one pet rides a shoulder; with both or neither riding
        // it stays null.
        val perched = if (pShoulder == qShoulder) null else if (pShoulder) p else q
        val walker = if (perched === p) q else p
        if (perched != null) {
            // Base sits SHOULDER_GREET from the perched pet's owner, toward the walker's owner.
            meet(perched, walker.ownerState.x, walker.ownerState.z, level)
        } else {
            // Otherwise the owners' mid point, dropped onto the ground by meet.
            meet((p.ownerState.x + q.ownerState.x) / 2.0, (p.ownerState.y + q.ownerState.y) / 2.0, (p.ownerState.z + q.ownerState.z) / 2.0, level)
        }
    }

    /**
     * Whether this pair could start any interaction now, judged on the play room at the shared base only.
     */
    private fun startableNow(p: PetManager.Pet, q: PetManager.Pet, level: class_638): Boolean {
        val pAsset = p.asset ?: return false
        val qAsset = q.asset ?: return false
        meetBase(p, pAsset, q, qAsset, level)
        // Same base and room test begin makes first, so a pair passing this probe fails begin only
        // on the session budget or the layout.
        val room = minOf(PetBrain.playRoom(p, pAsset, spot[0], spot[1], spot[2]), PetBrain.playRoom(q, qAsset, spot[0], spot[1], spot[2]))
        if (room < MARK_ROOM) return false
        // Same chase radius rule as begin, from this base's room.
        val chaseRadius = minOf(CHASE_RADIUS, room - MARK_ROOM)
        // One shared, startable interaction is enough; fitting marks is left to begin.
        return allInteractions.any { interaction ->
            shares(pAsset, qAsset, interaction) && startable(interaction, p, q, chaseRadius)
        }
    }

    /** Whether the two assets can take the two roles of [interaction] in some order. */
    private fun shares(pAsset: PetAsset, qAsset: PetAsset, interaction: PetInteraction) =
        (supports(pAsset, interaction, ROLE_A) && supports(qAsset, interaction, ROLE_B)) ||
            (supports(qAsset, interaction, ROLE_A) && supports(pAsset, interaction, ROLE_B))

    /**
     * How long a play runs: its longest timed role including start delay, at least the interaction's default when
     * a role loops, else the interaction's default.
     */
    internal fun sessionSeconds(interaction: PetInteraction, vararg roles: PetSharedRole?): Double {
        var seconds = 0.0
        var hasAnything = false
        var looping = false
        for (role in roles) {
            // Roles that are missing or carry no timing are skipped.
            if (role == null || role.seconds <= 0.0) continue
            hasAnything = true
            // A start delay of zero or below counts as none. Example: delay 1.0 and length 3.0
            // give 4.0.
            seconds = maxOf(seconds, (role.startDelay.takeIf { it > 0.0 } ?: 0.0) + role.seconds)
            looping = looping || role.looping
        }
        // Example: timed roles of 4.0 and 2.5 give 4.0; if either loops and the interaction's
        // default is 6.0 the session runs 6.0; with no timed role only the default counts.
        return when {
            !hasAnything -> interaction.seconds
            looping -> maxOf(seconds, interaction.seconds)
            else -> seconds
        }
    }

    /** Returns the first accepted candidate, starting at an index taken from [seed] and wrapping around. */
    internal fun <T> pick(candidates: List<T>, seed: Long, accept: (T) -> Boolean): T? {
        if (candidates.isEmpty()) return null
        // Unsigned remainder keeps the start in range for a negative seed. Example: 5 candidates
        // and seed 12 start at 2 and try 2, 3, 4, 0, 1.
        val start = java.lang.Long.remainderUnsigned(seed, candidates.size.toLong()).toInt()
        for (i in candidates.indices) {
            val candidate = candidates[(start + i) % candidates.size]
            if (accept(candidate)) return candidate
        }
        return null
    }

    /**
     * Picks the candidate that fits the [shared] spot, then lays it out at [local] when it fits there, else again
     * at [shared], so the last layout run is the one that is used.
     */
    internal fun <T> choose(
        candidates: List<T>, seed: Long, shared: PetMeet, local: PetMeet?, fits: (T, PetMeet) -> Boolean,
    ): T? {
        // The interaction is picked by fitting at the shared base.
        val chosen = pick(candidates, seed) { fits(it, shared) } ?: return null
        // A fitting local spot wins, and its marks are the ones left placed.
        if (local != null && fits(chosen, local)) return chosen
        // The failed local attempt replaced the marks, so the chosen interaction is laid out at
        // the shared base again; null if that fails too.
        if (fits(chosen, shared)) return chosen
        return null
    }

    /** Writes into [out] the unit direction from A's side to B's, or +z when they share a spot. */
    internal fun meetAxis(out: DoubleArray, meet: PetMeet, firstIsA: Boolean) {
        // The leader's side is A, so the axis flips when the second pet leads.
        val ax = if (firstIsA) meet.firstX else meet.secondX
        val az = if (firstIsA) meet.firstZ else meet.secondZ
        val bx = if (firstIsA) meet.secondX else meet.firstX
        val bz = if (firstIsA) meet.secondZ else meet.firstZ
        val dx = bx - ax
        val dz = bz - az
        val length = sqrt(dx * dx + dz * dz)
        if (length < 1e-4) {
            out[0] = 0.0; out[1] = 1.0
        } else {
            // Example: A at (0, 0) and B at (3, 4): length 5, axis (0.6, 0.8).
            out[0] = dx / length; out[1] = dz / length
        }
    }

    /** Builds the layout of one interaction along [axis], or null when either pet has no asset. */
    private fun layout(
        level: class_638,
        interaction: PetInteraction,
        a: PetManager.Pet,
        b: PetManager.Pet,
        seed: Long,
    ): Layout? {
        val aAsset = a.asset ?: return null
        val bAsset = b.asset ?: return null

        // A chase needs room for its smallest circle on top of the mark room.
        val needed = MARK_ROOM + if (interaction == PetInteraction.Chase) MIN_CHASE_RADIUS else 0.0
        // Layout reads the shared axis that meetAxis wrote just before.
        return Layout(level, interaction, a, aAsset, b, bAsset, axis[0], axis[1], seed, needed)
    }

    /**
     * Whether [interaction] can start for this pair now: a nap needs both owners resting, a chase room for its
     * smallest circle.
     */
    private fun startable(
        interaction: PetInteraction,
        first: PetManager.Pet,
        second: PetManager.Pet,
        chaseRadius: Double,
    ) = when (interaction) {
        // A nap needs both owners to pass resting.
        PetInteraction.Nap -> resting(first.ownerState) && resting(second.ownerState)
        // Chase needs the radius worked out from the room to reach the smallest circle.
        PetInteraction.Chase -> chaseRadius >= MIN_CHASE_RADIUS
        else -> true
    }

    /** Whether an owner's state flags allow a nap. */
    private fun resting(owner: PetOwner) =
        !owner.flag(16) && owner.flag(11) &&
            !owner.flag(0) && !owner.flag(12)

    /** Meets [SHOULDER_GREET] from [perched]'s owner, towards [towardX], [towardZ]. */
    private fun meet(perched: PetManager.Pet, towardX: Double, towardZ: Double, level: class_638) {
        val owner = perched.ownerState
        val dx = towardX - owner.x
        val dz = towardZ - owner.z
        // Guard against both points sharing one spot.
        val length = sqrt(dx * dx + dz * dz).coerceAtLeast(1e-4)
        // Example: owner at (0, 0) and the other owner at (4, 3): length 5, base at (0.96, owner
        // y, 0.72).
        meet(owner.x + dx / length * SHOULDER_GREET, owner.y, owner.z + dz / length * SHOULDER_GREET, level)
    }

    /**
     * Writes the meeting spot into [spot]: the given point, moved onto the ground found near it when there is any.
     */
    private fun meet(x: Double, y: Double, z: Double, level: class_638) {
        // The point is kept as given when no ground turns up.
        spot[0] = x
        spot[1] = y
        spot[2] = z
        // Ground is searched from one block above y down to GROUND_REACH below, probing a 0.2 half
        // width and 0.6 height.
        val ground = PetCollision.surface(level, x, z, 0.2, 0.6,
            y + 1.0, y - GROUND_REACH)
        if (!ground.isNaN()) spot[1] = ground
    }

    /** Geometry for laying out one interaction between two pets along the axis [axisX], [axisZ]. */
    private class Layout(
        val level: class_638, val interaction: PetInteraction,
        val firstPet: PetManager.Pet, val aAsset: PetAsset, val secondPet: PetManager.Pet, val bAsset: PetAsset,
        val axisX: Double, val axisZ: Double, val seed: Long, val needed: Double,
    ) {
        /**
         * Half width plus half of GAP, so two plain marks end up GAP apart edge to edge.
         */
        val aReach = PetSimulation.halfWidth(aAsset) + GAP / 2.0
        val bReach = PetSimulation.halfWidth(bAsset) + GAP / 2.0
        /**
         * Heading along the axis, A toward B; a null heading falls back to 0.
         */
        val toward = PetSimulation.headingOf(axisX, axisZ) ?: 0f
        /**
         * The opposite heading, for B facing back toward A.
         */
        val away = PetSimulation.headingOf(-axisX, -axisZ) ?: 0f
        /**
         * Heading of (-axisZ, axisX), a quarter turn from the axis; both plain nap marks face it.
         */
        val aside = PetSimulation.headingOf(-axisZ, axisX) ?: 0f
    }

    /** Searches around [cx], [cz] for a mid point at which [layout] [fits], clear of both owners. */
    private fun arrange(layout: Layout, cx: Double, cy: Double, cz: Double, tieSide: Boolean): Boolean {
        val aOwner = layout.firstPet.ownerState
        val bOwner = layout.secondPet.ownerState
        // The search tries mid points near cx, cz, using cleared as scratch, until fits accepts
        // one; cy is passed through unchanged because fits finds the ground itself.
        return PetMarkClearance.search(
            cleared, cx, cz, aOwner.x, aOwner.z, bOwner.x, bOwner.z, tieSide
        ) { x, z ->
            fits(layout, x, cy, z)
        }
    }

    /**
     * Whether the play can be laid out around this mid point; when it can, the marks stay placed and the point is
     * written into [arranged].
     */
    private fun fits(layout: Layout, x: Double, cy: Double, z: Double): Boolean {
        // Room is measured at the ground found under the point.
        meet(x, cy, z, layout.level)
        // meet left the ground height, or cy when none was found, in spot.
        val y = spot[1]
        val room = minOf(
            PetBrain.playRoom(layout.firstPet, layout.aAsset, x, y, z),
            PetBrain.playRoom(layout.secondPet, layout.bAsset, x, y, z),
        )
        // needed is MARK_ROOM, plus MIN_CHASE_RADIUS for a chase.
        if (room < layout.needed) return false

        // Example: room 3.5 gives a 2.5 circle; room 2.2 gives 1.7.
        val chaseRadius = minOf(CHASE_RADIUS, room - MARK_ROOM)
        // Marks are written into the directives now; a rejected point leaves them written, the
        // next try overwrites them, and begin clears them if no point fits.
        placeMarks(layout, x, y, z, chaseRadius)

        // Each mark must settle on free ground.
        val aDirective = layout.firstPet.body.directive
        val bDirective = layout.secondPet.body.directive
        val interaction = layout.interaction
        val aLift = roleLift(aDirective, layout.aAsset, interaction, ROLE_A)
        val bLift = roleLift(bDirective, layout.bAsset, interaction, ROLE_B)
        // Settling starts from the mark height minus the role's lift; a walker drops onto ground
        // from there, other archetypes only check their box.
        if (!settle(aDirective, layout.aAsset, layout.level, aDirective.markY - aLift, aLift)) return false
        if (!settle(bDirective, layout.bAsset, layout.level, bDirective.markY - bLift, bLift)) return false

        // Neither owner may stand inside a mark.
        var count = footprint(0, layout.aAsset, aDirective, interaction, ROLE_A, x, z)
        count = footprint(count, layout.bAsset, bDirective, interaction, ROLE_B, x, z)
        if (!ownerClear(layout.firstPet.ownerState, count, x, z) ||
            !ownerClear(layout.secondPet.ownerState, count, x, z)
        ) {
            return false
        }

        // Each pet's own play spot must have room too.
        if (spotRoom(layout.firstPet, layout.aAsset, interaction, ROLE_A) < 0.0) return false
        if (spotRoom(layout.secondPet, layout.bAsset, interaction, ROLE_B) < 0.0) return false

        // Written only on success, so arranged holds the last accepted mid point.
        arranged[0] = x
        arranged[1] = y
        arranged[2] = z
        return true
    }

    /** Places both roles' marks around the mid point, from authored roles where the assets have them. */
    private fun placeMarks(layout: Layout, midX: Double, midY: Double, midZ: Double, chaseRadius: Double) {
        val interaction = layout.interaction
        val aDirective = layout.firstPet.body.directive
        val bDirective = layout.secondPet.body.directive
        val aAsset = layout.aAsset
        val bAsset = layout.bAsset
        val axisX = layout.axisX
        val axisZ = layout.axisZ
        val aReach = layout.aReach
        val bReach = layout.bReach
        val toward = layout.toward
        when (interaction) {
            // Without an authored role the pets stand on either side of the mid point, facing each other.
            PetInteraction.Greet, PetInteraction.Play -> {
                // An authored role is placed around the mid point; otherwise A stands aReach
                // behind it along the axis, facing B. Example: axis (1, 0) and aReach 0.4 put A at
                // midX - 0.4.
                if (!roleMark(aDirective, aAsset, interaction, ROLE_A, midX, midY, midZ, toward)) {
                    mark(aDirective, aAsset, midX - axisX * aReach, midY, midZ - axisZ * aReach, toward, false)
                }
                if (!roleMark(bDirective, bAsset, interaction, ROLE_B, midX, midY, midZ, toward)) {
                    // Unauthored B stands bReach ahead of the mid point, facing back toward A.
                    mark(bDirective, bAsset, midX + axisX * bReach, midY, midZ + axisZ * bReach, layout.away, false)
                }
            }

            PetInteraction.Nap -> {
                if (!roleMark(aDirective, aAsset, interaction, ROLE_A, midX, midY, midZ, toward)) {
                    // Plain nap marks face aside and, for flying pets, hover at NAP_HOVER.
                    mark(aDirective, aAsset, midX - axisX * aReach, midY, midZ - axisZ * aReach, layout.aside, true)
                }
                if (!roleMark(bDirective, bAsset, interaction, ROLE_B, midX, midY, midZ, toward)) {
                    mark(bDirective, bAsset, midX + axisX * bReach, midY, midZ + axisZ * bReach, layout.aside, true)
                }
            }

            PetInteraction.Chase -> {
                // Without authored roles both pets circle the mid point from opposite sides.
                if (!authored(aDirective, aAsset, bDirective, bAsset, interaction, midX, midY, midZ, toward)) {
                    mark(aDirective, aAsset, midX - axisX * aReach, midY, midZ - axisZ * aReach, toward, false)
                    mark(bDirective, bAsset, midX + axisX * bReach, midY, midZ + axisZ * bReach, layout.away, false)
                    // The seed picks the direction both pets circle in.
                    val spin = if ((layout.seed ushr 33) and 1L == 0L) 1.0 else -1.0
                    // Phases point from the centre to each pet's start: A, with sign -1, behind
                    // the mid point along the axis and B ahead of it, half a circle apart.
                    for ((directive, sign) in arrayOf(aDirective to -1.0, bDirective to 1.0)) {
                        directive.circleX = midX
                        directive.circleZ = midZ
                        directive.circleRadius = chaseRadius
                        directive.circlePhase = atan2(axisZ * sign, axisX * sign)
                        directive.spin = spin
                    }
                }
            }

            // Without authored roles role A circles role B, which holds the mid point.
            PetInteraction.Follow -> {
                // Example: half widths 0.3 and 0.4 give role A a circle of 1.3 around B.
                val least = PetSimulation.halfWidth(aAsset) + PetSimulation.halfWidth(bAsset) + CIRCLE_GAP
                if (!authored(aDirective, aAsset, bDirective, bAsset, interaction, midX, midY, midZ, toward)) {
                    mark(aDirective, aAsset, midX - axisX * least, midY, midZ - axisZ * least, toward, false)
                    mark(bDirective, bAsset, midX, midY, midZ, layout.away, false)
                    aDirective.circleX = midX
                    aDirective.circleZ = midZ
                    aDirective.circleRadius = least
                    // Phase points to A's start, behind the mid point along the axis.
                    aDirective.circlePhase = atan2(-axisZ, -axisX)
                }
            }
        }
    }

    /** Emits this pet's mark discs starting at slot [count] of [discs]; returns the new count. */
    private fun footprint(
        count: Int,
        asset: PetAsset,
        au: PetDirective,
        interaction: PetInteraction,
        role: Int,
        midX: Double,
        midZ: Double,
    ): Int = markFootprint(
        discs, count, asset.archetype,
        PetSimulation.halfWidth(asset), PetSimulation.height(asset),
        roleLift(au, asset, interaction, role), au, interaction, role, midX, midZ,
    )

    /**
     * Writes one disc (x, z relative to the mid point, radius, bottom, top) for a pet's mark at slot [count] of
     * [out] and returns the new count. A circling role covers its whole circle; a shoulder pet without an authored
     * role takes no space.
     */
    internal fun markFootprint(
        out: DoubleArray,
        count: Int,
        archetype: PetArchetype,
        half: Double,
        height: Double,
        lift: Double,
        directive: PetDirective,
        interaction: PetInteraction,
        role: Int,
        midX: Double,
        midZ: Double,
    ): Int {
        // An unauthored shoulder pet reserves no space, so the count stays unchanged.
        if (archetype == PetArchetype.Shoulder && !directive.authored) return count
        // Five doubles per disc, so slot 1 starts at index 5.
        val at = count * 5
        val circling = !directive.authored && (
            interaction == PetInteraction.Chase || (interaction == PetInteraction.Follow && role == 0)
        )
        if (circling) {
            out[at] = directive.circleX - midX
            out[at + 1] = directive.circleZ - midZ
            // A circling disc covers the whole circle plus the body's half width.
            out[at + 2] = directive.circleRadius + half
            out[at + 3] = directive.markY
            // Flying chasers reserve CHASE_LIFT_ROOM more height above their body.
            out[at + 4] = directive.markY + height + (if (archetype == PetArchetype.Flying) CHASE_LIFT_ROOM else 0.0)
        } else {
            // A walker's body starts lift above its mark; roleLift gives 0 when the role is
            // unauthored.
            val bottom = if (archetype == PetArchetype.Walking) directive.markY + lift else directive.markY
            out[at] = directive.markX - midX
            out[at + 1] = directive.markZ - midZ
            out[at + 2] = half
            out[at + 3] = bottom
            out[at + 4] = bottom + height
        }
        return count + 1
    }

    /** Emits the disc of [pet]'s authored role around its anchor, in world coordinates. */
    private fun placedFootprint(count: Int, pet: PetManager.Pet): Int {
        val directive = pet.body.directive
        // Only authored roles have a placed offset to rebuild; others add no disc.
        if (!directive.authored) return count
        val asset = pet.asset ?: return count
        val interaction = directive.interaction ?: return count
        val shared = asset.sharedRole(interaction, directive.role) ?: return count
        // Offsets rotate by the anchor yaw exactly as roleMark placed them, so the disc lands on
        // the authored spot in world coordinates.
        val radians = Math.toRadians(directive.anchorYaw.toDouble())
        val s = sin(radians)
        val c = cos(radians)
        val at = count * 5
        val bottom = directive.anchorY + shared.offsetY
        discs[at] = directive.anchorX + shared.offsetX * c - shared.offsetZ * s
        discs[at + 1] = directive.anchorZ + shared.offsetX * s + shared.offsetZ * c
        discs[at + 2] = PetSimulation.halfWidth(asset)
        discs[at + 3] = bottom
        discs[at + 4] = bottom + PetSimulation.height(asset)
        return count + 1
    }

    /** Emits the disc of [pet]'s mark in a running session: authored roles, and any role of a shoulder session. */
    private fun sessionFootprint(count: Int, session: Session, pet: PetManager.Pet): Int {
        val directive = pet.body.directive
        // Authored roles are rebuilt from their anchor, which follow keeps moving for shoulder
        // sessions.
        if (directive.authored) return placedFootprint(count, pet)
        // Plain marks of non shoulder sessions are not checked against owners once placed.
        if (!session.shoulder) return count
        val asset = pet.asset ?: return count
        // A mid point of 0, 0 gives world coordinates, matching placedFootprint.
        return footprint(count, asset, directive, session.interaction, directive.role, 0.0, 0.0)
    }

    /** Whether an owner has stepped into one of the session's marks. */
    private fun occupied(session: Session): Boolean {
        // Chains both pets' discs, giving a count from 0 to 2.
        val count = sessionFootprint(sessionFootprint(0, session, session.firstPet), session, session.secondPet)
        // With no discs, nothing can be occupied.
        if (count == 0) return false
        for (owner in arrayOf(session.firstPet.ownerState, session.secondPet.ownerState)) {
            // Discs are already in world coordinates, so the mid point passed is 0, 0.
            if (!PetMarkClearance.clears(discs, count, 0.0, 0.0, owner.x, owner.y, owner.z, 0.0)) return true
        }
        return false
    }

    /** Whether [owner] stands clear of the first [count] discs around the mid point [x], [z]. */
    private fun ownerClear(owner: PetOwner, count: Int, x: Double, z: Double) = PetMarkClearance.clears(
        discs, count, x, z, owner.x, owner.y, owner.z,
    )

    /** Settles [directive]'s mark against [level]. */
    private fun settle(directive: PetDirective, asset: PetAsset, level: class_638, groundY: Double, lift: Double): Boolean {
        // solidLevel is set for this call only and cleared in finally, so the probes see no level
        // outside a settle.
        solidLevel = level
        try {
            return settleMark(
                directive, asset.archetype, groundY, lift,
                PetSimulation.halfWidth(asset), PetSimulation.height(asset), levelGround, levelSolid,
            )
        } finally {
            solidLevel = null
        }
    }

    /** Moves [directive]'s mark by the given shift from where it was placed, then settles it. */
    internal fun shiftMark(
        directive: PetDirective,
        archetype: PetArchetype,
        dx: Double,
        dy: Double,
        dz: Double,
        lift: Double,
        halfWidth: Double,
        height: Double,
        ground: PetGround,
        solid: PetSolid,
    ): Boolean {
        // Always measured from the base mark set in begin, so shifts do not pile up across ticks.
        directive.markX = directive.baseMarkX + dx
        directive.markY = directive.baseMarkY + dy
        directive.markZ = directive.baseMarkZ + dz
        return settleMark(directive, archetype, directive.markY, lift, halfWidth, height, ground, solid)
    }

    /**
     * Puts a walker's mark on the ground found near [groundY] and checks its lifted box is free; other archetypes
     * only check their box where they stand. Returns false when no ground or no room is found.
     */
    internal fun settleMark(
        directive: PetDirective,
        archetype: PetArchetype,
        groundY: Double,
        lift: Double,
        halfWidth: Double,
        height: Double,
        ground: PetGround,
        solid: PetSolid,
    ): Boolean {
        // Walkers search for ground below; other archetypes go to airMarkFree.
        if (archetype != PetArchetype.Walking) {
            return airMarkFree(
                archetype, directive.authored, directive.markX, directive.markY, directive.markZ,
                halfWidth, height, solid,
            )
        }
        // Searches from half a block above groundY down to GROUND_REACH below.
        val surface = ground.surface(directive.markX, directive.markZ, halfWidth, height, groundY + 0.5, groundY - GROUND_REACH)
        // markY falls back to groundY when nothing is found, and the call then fails.
        directive.markY = if (surface.isNaN()) groundY else surface
        if (surface.isNaN()) return false
        // Ground was found, so the only check left is the lifted box.
        return roleBoxFree(directive.markX, surface, directive.markZ, lift, halfWidth, height, solid)
    }

    /** Whether a role lifted [lift] above the ground has free space; unlifted roles always do. */
    internal fun roleBoxFree(
        x: Double, ground: Double, z: Double, lift: Double, halfWidth: Double, height: Double, solid: PetSolid,
    ): Boolean = !(lift > 0.0) || !solid.overlaps(x, ground + lift, z, halfWidth, height)

    /** Whether an airborne mark is free; walkers and unauthored shoulder pets are not checked here. */
    internal fun airMarkFree(
        archetype: PetArchetype,
        authored: Boolean,
        x: Double,
        y: Double,
        z: Double,
        halfWidth: Double,
        height: Double,
        solid: PetSolid,
    ): Boolean {
        // Checked for any archetype other than walking or shoulder, and for authored shoulder
        // roles.
        if (archetype != PetArchetype.Walking && (archetype != PetArchetype.Shoulder || authored)) {
            return !solid.overlaps(x, y, z, halfWidth, height)
        }
        return true
    }

    /** How far an authored role sits above its ground. */
    private fun roleLift(directive: PetDirective, asset: PetAsset, interaction: PetInteraction, role: Int): Double {
        // Unauthored roles stand on their mark and have no lift.
        if (!directive.authored) return 0.0
        return asset.sharedRole(interaction, role)?.offsetY ?: 0.0
    }

    /** The anchor height: an authored walker's mark height, else [groundY]. */
    private fun anchorY(directive: PetDirective, asset: PetAsset, groundY: Double): Double =
        if (directive.authored && asset.archetype == PetArchetype.Walking) directive.markY else groundY

    /** Places a plain mark; flying pets hover above it, lower when resting. */
    private fun mark(
        directive: PetDirective, asset: PetAsset, x: Double, groundY: Double, z: Double, yaw: Float, resting: Boolean,
    ) {
        // Example: a flying pet's nap mark on ground at 64.0 sits at 64.3, and its play mark at
        // 65.0.
        val hover = if (asset.archetype != PetArchetype.Flying) 0.0 else if (resting) NAP_HOVER else FLY_MARK_HEIGHT
        place(directive, x, groundY + hover, z, yaw)
    }

    private fun place(directive: PetDirective, x: Double, y: Double, z: Double, yaw: Float) {
        // Clearing first wipes any earlier attempt, the authored flag included, so roleMark sets
        // authored after placing.
        directive.clear()
        directive.markX = x
        directive.markY = y
        directive.markZ = z
        directive.faceYaw = yaw
        // Plain marks default to spin 1.0; only the unauthored chase sets it from the seed
        // afterwards.
        directive.spin = 1.0
    }

    /** Places the asset's authored role around the anchor; returns false when it has none. */
    private fun roleMark(
        directive: PetDirective,
        asset: PetAsset,
        interaction: PetInteraction,
        role: Int,
        anchorX: Double,
        anchorY: Double,
        anchorZ: Double,
        anchorYaw: Float,
    ): Boolean {
        val shared = asset.sharedRole(interaction, role) ?: return false
        // Rotates the authored x, z offset by the anchor yaw; at yaw 0 the offset is used as is,
        // and the y offset is always added unrotated.
        val radians = Math.toRadians(anchorYaw.toDouble())
        val s = sin(radians)
        val c = cos(radians)
        place(
            directive,
            anchorX + shared.offsetX * c - shared.offsetZ * s,
            anchorY + shared.offsetY,
            anchorZ + shared.offsetX * s + shared.offsetZ * c,
            anchorYaw + shared.yaw,
        )
        // Set after place, which has just cleared it.
        directive.authored = true
        return true
    }

    /** Places both authored roles when both assets have one; returns false otherwise. */
    private fun authored(
        aDirective: PetDirective,
        aAsset: PetAsset,
        bDirective: PetDirective,
        bAsset: PetAsset,
        interaction: PetInteraction,
        anchorX: Double,
        anchorY: Double,
        anchorZ: Double,
        anchorYaw: Float,
    ): Boolean {
        // Both roles must be authored; otherwise neither is placed and the caller lays out the
        // plain version.
        if (aAsset.sharedRole(interaction, ROLE_A) != null && bAsset.sharedRole(interaction, ROLE_B) != null) {
            roleMark(aDirective, aAsset, interaction, ROLE_A, anchorX, anchorY, anchorZ, anchorYaw)
            roleMark(bDirective, bAsset, interaction, ROLE_B, anchorX, anchorY, anchorZ, anchorYaw)
            return true
        }
        return false
    }

    /** The authored role [pet] is playing, once started, or null. */
    internal fun sharedRole(pet: PetManager.Pet): PetSharedRole? {
        val directive = pet.body.directive
        // Only a started, authored role has a shared role to report.
        if (directive.started && directive.authored) {
            val interaction = directive.interaction ?: return null
            return pet.asset?.sharedRole(interaction, directive.role)
        }
        return null
    }

    private fun compatible(p: PetManager.Pet, q: PetManager.Pet): Boolean {
        // A pet without an asset is compatible with nothing.
        val pAsset = p.asset ?: return false
        val qAsset = q.asset ?: return false
        return compatible(pAsset.archetype, pAsset.interactions, qAsset.archetype, qAsset.interactions)
    }

    /** Whether the two pets can take the two roles of any interaction in some order. */
    internal fun compatible(
        pArchetype: PetArchetype,
        pRoles: Map<PetInteraction, PetRoles>,
        qArchetype: PetArchetype,
        qRoles: Map<PetInteraction, PetRoles>,
    ): Boolean {
        // The first interaction either order can play is enough.
        for (interaction in allInteractions) {
            if ((supports(pArchetype, pRoles, interaction, ROLE_A) && supports(qArchetype, qRoles, interaction, ROLE_B)) ||
                (supports(qArchetype, qRoles, interaction, ROLE_A) && supports(pArchetype, pRoles, interaction, ROLE_B))
            ) {
                return true
            }
        }
        return false
    }

    private fun supports(asset: PetAsset, interaction: PetInteraction, role: Int): Boolean =
        supports(asset.archetype, asset.interactions, interaction, role)

    /**
     * Whether a pet can take [role] in [interaction]: shoulder pets only greet, declared roles decide, and without
     * a declaration every interaction but play is allowed.
     */
    private fun supports(
        archetype: PetArchetype, interactions: Map<PetInteraction, PetRoles>, interaction: PetInteraction, role: Int,
    ): Boolean {
        // Shoulder pets only ever greet.
        if (archetype == PetArchetype.Shoulder && interaction != PetInteraction.Greet) return false
        val declared = interactions[interaction]
        return if (declared != null) {
            // A declared interaction allows exactly the roles it lists.
            if (role == ROLE_A) declared.asA else declared.asB
        } else {
            // Undeclared interactions are allowed in either role, except Play.
            interaction != PetInteraction.Play
        }
    }

    /** Whether two meeting bases are within [BUDGET_BLOCKS] of each other. */
    private fun near(x: Double, y: Double, z: Double, otherX: Double, otherY: Double, otherZ: Double): Boolean {
        val dx = x - otherX
        val dy = y - otherY
        val dz = z - otherZ
        // Inclusive, so bases exactly 24 blocks apart count as near.
        return dx * dx + dy * dy + dz * dz <= BUDGET_BLOCKS * BUDGET_BLOCKS
    }

    /**
     * Allocates a new key, for keys stored in cooldowns, refusals or a session.
     */
    private fun keyOf(a: UUID, b: UUID): PairKey = if (a <= b) PairKey(a, b) else PairKey(b, a)

    /** Fills the shared [probe] key for a lookup; never store it. */
    private fun probeOf(a: UUID, b: UUID): PairKey {
        // Same ordering as keyOf, so lookups match stored keys.
        if (a <= b) {
            probe.first = a
            probe.second = b
        } else {
            probe.first = b
            probe.second = a
        }
        return probe
    }

    /** Solid probe on [solidLevel]; everything counts as solid while no level is set. */
    private val levelSolid: PetSolid = object : PetSolid {
        override fun overlaps(x: Double, y1: Double, z: Double, halfWidth: Double, height: Double): Boolean {
            val level = solidLevel
            // No level counts as solid, so a probe outside a settle fails rather than passes.
            return level == null || PetCollision.overlaps(level, x, y1, z, halfWidth, height)
        }
    }

    /** Level queried by [levelSolid] and [levelGround]; set only around a settle. */
    private var solidLevel: class_638? = null

    /** Ground probe on [solidLevel]; NaN while no level is set. */
    private val levelGround: PetGround = PetGround { x, z, halfWidth, height, top, bottom ->
        val level = solidLevel
        // No level gives NaN, which settleMark treats as no ground.
        if (level == null) Double.NaN else
            PetCollision.surface(level, x, z, halfWidth, height, top, bottom)
    }

    /**
     * Filled in begin from the shared base and the owners' positions.
     */
    private val sharedMeet = PetMeet()
    /**
     * Filled in begin from the local spot and the pets' body positions; unused for shoulder pairs.
     */
    private val localMeet = PetMeet()

    /** Meeting spot written by [meet]. */
    private val spot = DoubleArray(3)

    /** This tick's shoulder mark shift, written by [shift]. */
    private val shift = DoubleArray(3)

    /** Mid point of the accepted layout, written by [fits]. */
    private val arranged = DoubleArray(3)

    /** Scratch spot for [spotRoom]. */
    private val reach = DoubleArray(3)

    /** Scratch for [PetMarkClearance.search]. */
    private val cleared = DoubleArray(2)

    /** Unit axis from role A's side to role B's, written by [meetAxis]. */
    private val axis = DoubleArray(2)

    /** Mark footprint discs, five values per pet. */
    private val discs = DoubleArray(10)
}
