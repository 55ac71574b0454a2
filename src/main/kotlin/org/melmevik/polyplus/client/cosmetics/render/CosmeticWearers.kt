/*
 * Tracks every entity that wears cosmetics across frames, decides once per frame how much detail
 * each one gets, and retires state for scenes or wearers that stop showing up. Renderers call
 * begin, then track for each wearer, then detail or emoteDetail while drawing; drawn records which
 * scenes each wearer used. begin rolls the frame only after a framebuffer render ends or after a
 * stall. On each roll, present ranks the ending frame if no one did, samples the workload
 * pressure, swaps scene lists and removes idle or vanished wearers. Wearers live in a pool list
 * mirrored by a small hash index keyed by wearer id.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.util.UUID
import org.joml.Matrix4f
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.CosmeticClock
import net.minecraft.class_1657
import net.minecraft.class_310

/**
 * Per-wearer render state kept across frames: a pool of [Wearer] slots reused in place, an
 * open-addressing map from stable wearer id to slot, and the frame / time bookkeeping that the
 * rest of the frame reads off of.
 *
 * Wearer ids are the XOR of the profile UUID halves.
 */
@Suppress("MemberVisibilityCanBePrivate", "ConstPropertyName")
object CosmeticWearers {

    /**
     * 64 blocks is also the upper clamp in detailDistanceSq, and squared (4096) it is the follower
     * threshold in followed.
     */
    const val MINIMAL_DETAIL_BLOCKS = 64.0

    /** Seconds without registration after which a wearer is dropped. */
    private const val IDLE_SECONDS = 30.0

    /** Seconds after which [begin] rolls even when no render finished since the last roll. */
    private const val STALLED_FRAME_SECONDS = 0.25

    /**
     * Identifies a wearer: XOR of the profile UUID [mostSigBits][java.util.UUID.getMostSignificantBits]
     * and [leastSigBits][java.util.UUID.getLeastSignificantBits].
     */
    @JvmStatic
    fun wearerId(uuid: UUID): Long = uuid.mostSignificantBits xor uuid.leastSignificantBits

    /**
     * Preview wearer ids are derived from entity ids counted from this base, offset by the current
     * [previewSlot] in steps of [PREVIEW_SLOT_STRIDE].
     */
    private const val PREVIEW_BASE_ENTITY_ID = Int.MIN_VALUE + 1L
    /**
     * Ids for slot 0 start at -1 and ids for slot 1 at -17. Entity Int.MIN_VALUE + 1 maps to the
     * slot base and Int.MIN_VALUE + 3 maps to base - 2, so each slot spans sixteen ids counting
     * down from its base.
     */
    private const val PREVIEW_SLOT_STRIDE = 16L

    /** Slot folded into preview wearer ids by [previewWearer]. */
    @Volatile internal var previewSlot: Int = 0

    /** Wearer id of a preview entity, relative to the current [previewWearer]. */
    @JvmStatic
    fun previewWearerId(entityId: Int): Long = previewWearer() - (entityId.toLong() - PREVIEW_BASE_ENTITY_ID)

    /** Base wearer id of the current preview slot. */
    @JvmStatic
    fun previewWearer(): Long = -1L - previewSlot.toLong() * PREVIEW_SLOT_STRIDE

    /** The current frame; advanced once per roll by [begin]. */
    var frame: Int = 0
        /**
         * Only present advances it, so comparing it with Wearer.frame and Wearer.detailFrame tells
         * whether a registration or level is current.
         */
        private set

    /** [CosmeticClock] seconds of the last roll, read by the rest of the frame instead of re-timing. */
    var clock: Double = 0.0
        private set

    /** Bumped after every framebuffer render; lets [begin] collapse many calls into one roll. */
    private var token: Int = 0

    /** The [token] value the last roll happened on. */
    private var rolledToken: Int = -1

    /** The frame the last roll finished. */
    private var endedFrame: Int = -1

    /** Id of the local player, refreshed on every roll. */
    private var localId: Long = 0L

    /** Set on world unload so the next roll drops every wearer. */
    @Volatile private var forgetAll: Boolean = false

    /**
     * The handlers are registered the first time the object is touched. Unload only raises a flag,
     * and the wearers are actually dropped on the next roll, inside present.
     */
    init {
        eventHandler<FramebufferRenderEvent.End> { token++ }
        eventHandler<WorldEvent.Unload> {
            forgetAll = true
            CosmeticOrigin.reset()
        }
    }

    /**
     * Pool order is not stable, because present swap-removes from it; index is rebuilt whenever
     * that happens.
     */
    private val all = ArrayList<Wearer>()
    private val index = WearerIndex()

    /** Frame the current rank was built for, so it is built at most once per frame, lazily. */
    private var rankedFrame: Int = -1

    /** Degradation level from last frame's workload; refreshed on roll via [DetailBudget.sample]. */
    private var pressure: Int = 0

    /** Nanoseconds charged this frame; reset on roll. */
    private var frameCost: Long = 0L

    /** Turns each frame's cost into a pressure level. */
    private val budget = DetailBudget()

    /** Wearers that follow another wearer, reused across frames. */
    private val followers = ArrayList<Wearer>()

    /**
     * Open addressing with linear probing over power-of-two arrays, starting at 64 and doubling.
     * put keeps the load at or below one half, so a probe always reaches an empty slot and get
     * always ends. Emptiness is judged by values, not keys, so id 0 is a valid key. There is no
     * single-entry removal; rebuild is used instead.
     */
    private class WearerIndex {
        private var keys = LongArray(64)
        private var values = arrayOfNulls<Wearer>(64)
        private var size = 0

        // Probes from the hashed slot until it finds a matching key or an empty slot, which means
        // the id is absent.
        fun get(id: Long): Wearer? {
            val mask = keys.size - 1
            var i = mix(id) and mask
            while (true) {
                val v = values[i] ?: return null
                if (keys[i] == id) return v
                // Parsed as (i + 1) and mask, so the probe wraps from the last slot back to 0.
                i = i + 1 and mask
            }
        }

        fun put(wearer: Wearer) {
            // With 64 slots, putting the 33rd entry gives (33) * 2 = 66 > 64, so the table grows
            // to 128 first.
            if ((size + 1) * 2 > keys.size) grow()
            insert(wearer)
            // Duplicates are not checked; track only calls put after get has missed.
            size++
        }

        /** Re-seeds the index from [wearers], e.g. after removals from the pool. */
        fun rebuild(wearers: List<Wearer>) {
            // The current capacity is kept; clearing values is what empties the slots.
            keys.fill(0L)
            values.fill(null)
            size = 0
            for (wearer in wearers) put(wearer)
        }

        private fun insert(wearer: Wearer) {
            val mask = keys.size - 1
            var i = mix(wearer.id) and mask
            while (values[i] != null) i = i + 1 and mask
            keys[i] = wearer.id
            values[i] = wearer
        }

        // size is left unchanged. Every entry is reinserted under the new, wider mask.
        private fun grow() {
            val oldValues = values
            keys = LongArray(keys.size * 2)
            values = arrayOfNulls(oldValues.size * 2)
            for (wearer in oldValues) if (wearer != null) insert(wearer)
        }

        // Fibonacci hashing.
        private fun mix(id: Long): Int {
            // The multiply spreads the id's bits. Folding the high half into the low half lets the
            // mask, which keeps only low bits, still depend on the high-order bits.
            val h = id * -0x61c8864680b583ebL
            return (h xor (h ushr 32)).toInt()
        }
    }

    /** One wearer's cosmetics state. Object-valued fields are allocated once, cleared and reused. */
    class Wearer(val id: Long) {

        /** Entity id of the last registration. */
        internal var entityId: Int = 0

        /** Whether this wearer is a preview rather than a world player. */
        internal var preview: Boolean = false

        /** Whether this wearer is the local profile. */
        internal var local: Boolean = false

        /**
         * Reset to false by track on every registration; when it is set afterwards, assign gives
         * level 1 unless hand is also set.
         */
        internal var firstPerson: Boolean = false

        /**
         * Reset by track. A hand wearer always gets level 0 and is checked against
         * FirstPersonHands in gone.
         */
        internal var hand: Boolean = false

        /** Id of the wearer this one takes its detail from, or 0. */
        internal var follows: Long = 0L

        /** Squared distance of the last registration. */
        internal var distanceSq: Double = 0.0

        /** Frame of the last registration. */
        internal var frame: Int = -1

        /** [clock] at the last registration. */
        internal var lastSeen: Double = 0.0

        /**
         * Only meaningful while detailFrame matches the frame being asked about.
         */
        internal var detail: Int = 0

        /** Frame the [detail] value was assigned for. */
        internal var detailFrame: Int = -1

        /** Scenes drawn for this wearer this frame. */
        internal var drawn: ArrayList<CosmeticScene> = ArrayList(4)

        /** Scenes drawn for this wearer last frame. */
        internal var previous: ArrayList<CosmeticScene> = ArrayList(4)

        /**
         * Entries are removed when their scene is retired in present.
         */
        internal val looks: HashMap<CosmeticScene, PaletteTextures.Look> = HashMap(4)

        internal val previewView = FloatArray(12)

        internal val previewModel = Matrix4f()

        /** Whether the preview was placed this frame. */
        internal var previewPlaced: Boolean = false
    }

    /**
     * Scratch list for the insertion sort in rank; it is empty outside rank.
     */
    private val ranked = ArrayList<Wearer>()

    /** Ranked wearers assigned so far this frame. */
    private var rankedCount = 0

    /** Snapshotted from config when the rank is built, read by [detail] all frame. */
    private var rankedFull = 0

    /** Squared detail distance snapshotted alongside [rankedFull]. */
    private var rankedRangeSq = 0.0

    /** Id of the local player this frame. */
    val localWearer: Long get() = localId

    /** Current workload degradation level. */
    val detailPressure: Int get() = pressure

    /**
     * Rolls to the next frame when a render finished since the last roll, or when the last roll is
     * at least [STALLED_FRAME_SECONDS] old. Harmless to call repeatedly.
     */
    fun begin() {
        val now = CosmeticClock.seconds()
        // For example, with the token unchanged, a clock of 10.0 and now = 10.1, nothing happens.
        // At now = 10.3, or after any render end, the frame rolls.
        if (rolledToken == token && now - clock < STALLED_FRAME_SECONDS) return
        rolledToken = token
        present(now)
    }

    /**
     * Roll the frame forward: rank the ending frame if it was not ranked, sample the pressure,
     * refresh the local id, retire scenes that were not drawn again and drop gone or idle wearers.
     */
    private fun present(now: Double) {
        // Ranking the ending frame, even when no one asked for detail, gives its wearers a
        // detailFrame equal to endedFrame, which emoteDetail relies on.
        if (rankedFrame != frame) rank()
        endedFrame = frame
        frame++
        clock = now
        // Samples last frame's accumulated cost before zeroing it for the new frame.
        pressure = budget.sample(frameCost)
        frameCost = 0L
        // Uses the in-game player's UUID, and falls back to the platform's local profile when no
        // player exists, such as in menus.
        localId = wearerId(
            class_310.method_1551().field_1724?.method_5667()
                ?: ClientPlatform.localPlayerUuid()
        )
        CosmeticOrigin.update()
        CosmeticEffects.roll(frame)

        // Reads and clears the flag in one roll, so a single unload drops everything exactly once.
        val dropAll = forgetAll
        forgetAll = false
        var removed = false
        var i = 0
        // Manual indexing, because a swap-remove leaves i pointing at a new entry that still needs
        // checking.
        while (i < all.size) {
            val wearer = all[i]
            // Registered last frame: forget scenes it no longer draws and swap the scene lists.
            if (!dropAll && wearer.frame == endedFrame) {
                // Scenes drawn the frame before last but not last frame forget this wearer and
                // lose its look.
                for (j in wearer.previous.indices) wearer.previous[j].takeIf { it !in wearer.drawn }?.apply {
                    forget(wearer.id)
                    wearer.looks.remove(this)
                }
                // Swapping the lists avoids allocation: last frame's drawn becomes previous, and
                // the old previous is cleared to collect the new frame's scenes.
                val spent = wearer.previous
                wearer.previous = wearer.drawn
                wearer.drawn = spent
                spent.clear()
                i++
                continue
            }
            // Dropped on unload, after being idle too long, or once its entity is gone.
            val lingering = !dropAll && (now - wearer.lastSeen < IDLE_SECONDS) && !gone(wearer)
            // A wearer not registered last frame survives only if it was seen within IDLE_SECONDS
            // and its entity still matches.
            if (lingering) {
                i++
                continue
            }
            // Both lists are forgotten, because an unload can drop a wearer whose drawn list is
            // still filled.
            for (j in wearer.previous.indices) wearer.previous[j].forget(wearer.id)
            for (j in wearer.drawn.indices) wearer.drawn[j].forget(wearer.id)
            PaletteTextures.forget(wearer.id)
            all[i] = all[all.lastIndex] // order is irrelevant: swap-remove
            all.removeAt(all.lastIndex)
            removed = true
            // re-check the slot that slid in
        }
        // Positions moved during the swap-removes, so the index is rebuilt from the pool.
        if (removed) index.rebuild(all)
    }

    private fun gone(wearer: Wearer): Boolean {
        // Previews are never gone by entity; they leave only through idling or unload.
        if (wearer.preview) return false
        val level = class_310.method_1551().field_1687 ?: return true
        val player = level.method_8469(wearer.entityId) as? class_1657
            ?: return true
        val owner = wearerId(player.method_5667())
        // A reused entity id now carrying a different UUID counts as gone. For hand wearers,
        // ownership is asked of FirstPersonHands instead.
        return if (wearer.hand) !FirstPersonHands.owns(owner, wearer.id)
        else owner != wearer.id
    }

    /**
     * Get or create the current frame's slot for [id], refreshing its registration inputs.
     */
    fun track(id: Long, entityId: Int, distanceSq: Double, preview: Boolean): Wearer {
        // Creates the slot on first sight. Otherwise it reuses the slot and overwrites every
        // per-registration input, so callers must set firstPerson, hand or follows after this
        // call.
        val existing = index.get(id)
        val wearer = existing ?: Wearer(id).also { index.put(it); all.add(it) }
        wearer.frame = frame
        wearer.entityId = entityId
        wearer.preview = preview
        // Previews are never local, even when the id collides with localId.
        wearer.local = !preview && id == localId
        wearer.firstPerson = false
        wearer.hand = false
        wearer.follows = 0L
        wearer.previewPlaced = false
        wearer.distanceSq = distanceSq
        // Stamped with the roll time, not the current time, so idling is measured in roll clock.
        wearer.lastSeen = clock
        return wearer
    }

    internal fun breakRings(id: Long) {
        val wearer = index.get(id) ?: return
        for (i in wearer.drawn.indices) wearer.drawn[i].breakRings(id)
        // Visits each scene once: scenes in previous are skipped when they are also in drawn.
        for (i in wearer.previous.indices) wearer.previous[i].takeIf { it !in wearer.drawn }?.breakRings(id)
    }

    /**
     * False for unknown ids, previews, and wearers not registered in the current frame.
     */
    internal fun trackedThisFrame(id: Long): Boolean = index.get(id)?.let { it.frame == frame && !it.preview } ?: false

    /**
     * The UUID of the world player behind a wearer, or null for previews and for entities whose
     * UUID no longer matches the wearer id.
     */
    internal fun ownerOf(wearer: Wearer): UUID? {
        if (wearer.preview) return null
        val p = class_310.method_1551().field_1687?.method_8469(wearer.entityId) as? class_1657 ?: return null
        val uuid = p.method_5667()
        return if (wearerId(uuid) == wearer.id) uuid else null // reused entity id: the slot went to someone else
    }

    /**
     * The profile whose colors a wearer uses: the local player for previews, otherwise [ownerOf].
     */
    internal fun colorOwner(wearer: Wearer): UUID? =
        if (wearer.preview) org.melmevik.polyplus.client.utils.ClientPlatform.localPlayerUuid() else ownerOf(wearer)

    /** The wearer's look for [scene], created on first use. */
    internal fun look(wearer: Wearer, scene: CosmeticScene): PaletteTextures.Look =
        wearer.looks.getOrPut(scene) { PaletteTextures.Look() }

    /** Remember that [scene] drew for [wearer] this frame, for next frame's retirement. */
    internal fun drawn(wearer: Wearer, scene: CosmeticScene) {
        // Linear membership check; the list stays free of duplicates.
        if (scene !in wearer.drawn) wearer.drawn.add(scene)
    }

    /**
     * Wearer [wearer]'s detail level this frame (see [DetailBudget]), ranking the frame on first use.
     */
    internal fun detail(wearer: Wearer): Int {
        if (wearer.detailFrame == frame) return wearer.detail // multiple consumers of one wearer share its rank
        // The first detail query of a frame builds the rank for all wearers registered so far.
        if (rankedFrame != frame) rank()
        // Registered after the rank was built: assign it now.
        if (wearer.detailFrame != frame) assign(wearer)
        return wearer.detail
    }

    /** Adds [nanos] to this frame's cost. */
    fun charge(nanos: Long) {
        frameCost += nanos
    }

    /**
     * Rolls if due, and registers the wearer only if it is not already current. An existing slot
     * with this frame keeps its inputs.
     */
    fun emoteDetail(id: Long, entityId: Int, distanceSq: Double): Int {
        begin()
        val known = index.get(id)
        val wearer = if (known != null && known.frame == frame) known
        else track(id, entityId, distanceSq, false)
        if (wearer.detailFrame == frame) return wearer.detail
        // The rank already exists, so this wearer takes the next order.
        if (rankedFrame == frame) {
            assign(wearer)
            return wearer.detail
        }
        // The wearer was ranked in the frame that just ended: keep its level.
        if (wearer.detailFrame == endedFrame) return wearer.detail
        // Not ranked yet: report an order-0 level without assigning it as the wearer's detail.
        return DetailBudget.level(0, distanceSq, detailDistanceSq(), fullDetailWearers(), pressure)
    }

    /**
     * Applies the current pressure to caller-supplied order and limits.
     */
    fun detailLevel(
        order: Int,
        distanceSq: Double,
        fullDistanceSq: Double,
        fullLimit: Int,
    ): Int = DetailBudget.level(order, distanceSq, fullDistanceSq, fullLimit, pressure)

    fun detailDistanceSq(): Double {
        // A configured 100 clamps to 64, giving 4096; a negative value gives 0.
        val blocks = org.melmevik.polyplus.client.PolyPlusCosmeticsConfig.cosmeticDetailDistance
            .coerceIn(0.0, 64.0)
        return blocks * blocks
    }

    fun fullDetailWearers(): Int =
        org.melmevik.polyplus.client.PolyPlusCosmeticsConfig.cosmeticFullDetailPlayers.toInt().coerceAtLeast(0)

    /**
     * Rank this frame's wearers for [detail]: local, preview and hand wearers are assigned on the
     * spot, the rest nearest-first by insertion sort, and followers after everyone else.
     * The limit/range snapshot is taken here.
     */
    private fun rank() {
        // Marks the frame as ranked first, so the detail call made through followed cannot
        // re-enter rank.
        rankedFrame = frame
        rankedCount = 0
        rankedFull = fullDetailWearers()
        rankedRangeSq = detailDistanceSq()
        ranked.clear()
        followers.clear()
        for (i in all.indices) {
            val wearer = all[i]
            // Registered this frame, or in the frame that just ended.
            if (wearer.frame == frame || wearer.frame == endedFrame) {
                // Local, preview and hand wearers get fixed levels and do not use up rank
                // positions.
                if (wearer.local || wearer.preview || wearer.hand) assign(wearer)
                else if (wearer.follows != 0L) followers.add(wearer)
                else { // insertion by distance: nearest first, levels by rank position
                    // Stable insertion: for distances [1, 9] followed by 4, 9 shifts right and 4
                    // lands at index 1, giving [1, 4, 9]. Equal distances keep their pool order.
                    var j = ranked.size
                    ranked.add(wearer)
                    val dist = distanceOf(wearer)
                    while (j > 0 && distanceOf(ranked[j - 1]) > dist) {
                        ranked[j] = ranked[j - 1]
                        j--
                    }
                    ranked[j] = wearer
                }
            }
        }
        // rankedCount climbs in this order, so the nearest wearer gets order 0.
        for (i in ranked.indices) assign(ranked[i])
        // Followers assign after their leaders, so [followed] reads the leaders' fresh levels.
        for (i in followers.indices) assign(followers[i])
        ranked.clear()
        followers.clear()
    }

    private fun assign(wearer: Wearer) {
        // Stamped first, so repeated calls within the frame return the cached level.
        wearer.detailFrame = frame
        // The checks run in priority order: a hand wearer that is also firstPerson still gets 0.
        wearer.detail = when {
            wearer.hand -> 0
            wearer.firstPerson -> 1
            wearer.local || wearer.preview -> 0
            wearer.follows != 0L -> followed(wearer)
            else -> DetailBudget.level(rankedCount++, wearer.distanceSq, rankedRangeSq, rankedFull, pressure)
        }
    }

    /**
     * A follower takes its leader's level, at least 2 beyond 64 blocks; without a current leader it
     * is levelled by its own distance at the current rank depth.
     */
    private fun followed(wearer: Wearer): Int {
        // The leader must be current and must not follow anyone itself, so chains are never
        // followed.
        val leader = index.get(wearer.follows)?.takeIf { (it.frame == frame || it.frame == endedFrame) && it.follows == 0L }
        if (leader != null) {
            // May assign the leader's level right now if it has not been levelled this frame.
            val level = if (leader.detailFrame == frame) leader.detail else detail(leader)
            // For example, a leader at level 0 with a follower at distanceSq 5000 gives level 2;
            // at 100 it stays 0.
            return maxOf(level, if (distanceOf(wearer) > 4096.0) 2 else 0)
        }
        // Reads rankedCount without advancing it, so the follower shares the depth of the next
        // ranked wearer.
        return DetailBudget.level(rankedCount, wearer.distanceSq, rankedRangeSq, rankedFull, pressure)
    }

    // NaN distances sort last.
    private fun distanceOf(wearer: Wearer): Double = if (wearer.distanceSq.isNaN()) Double.POSITIVE_INFINITY else wearer.distanceSq
}
