/*
 * Simulates player signals for a cosmetic preview and for the local lobby avatar, with no real
 * player behind them. UI calls such as toggle, pulse, jump, fire and wearAgain change per-instance
 * state. signals(), lift() and the once-per-frame beginFrame() turn that state into a
 * PlayerSignalRecord, a jump height and a one-frame list of effects. The companion holds one
 * instance for the preview* getters, and withLobby sets a thread-scoped instance for the lobby*
 * getters. A toggled signal stays on until it is toggled again, while a pulsed one expires by
 * nanoTime.
 */
package org.melmevik.polyplus.client.gui.preview

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Simulated player signals for the cosmetic preview and the local lobby avatar.
 */
class PreviewTryOn {

    /**
     * A single record reused by every signals() call, so callers share one object that the next
     * call overwrites.
     */
    private val record = PlayerSignalRecord()

    /**
     * Toggled state per signal, kept in step with the held list by toggle() and reset().
     */
    private val holding = BooleanArray(23)

    /**
     * The nanoTime until which each pulsed signal counts as active. Pulsing again moves the
     * deadline forward rather than adding to it.
     */
    private val pulseEnds = LongArray(23)

    /** Nanotime the simulated jump started, or zero when the avatar is grounded. */
    private var jumpStart = 0L

    /**
     * Effects queued for the next frame. Once MAX_FIRED (8) are waiting, further fire() calls are
     * dropped until beginFrame() empties the queue.
     */
    private val fired = ArrayList<String>()

    /** The effects fired during the current frame. */
    private val firing = ArrayList<String>()

    /** Bumped each time a fresh batch of effects lands. */
    private var serial = 0

    /** Set by [wearAgain], consumed by the next [beginFrame] or [lobbyEquip]. */
    @Volatile
    private var equipRequested = false
    /**
     * True only for the frame after beginFrame() takes a request, and read by equips().
     */
    private var equipping = false

    /**
     * The frame index on which the lobby equip is honoured,
     * or [NO_FRAME] when none is pending. See [lobbyEquip].
     */
    private var lobbyEquipFrame = NO_FRAME

    /** Cosmetic ids to equip again -- see [wearAgain]. */
    @Volatile
    private var equipTargets: Set<Int> = emptySet()

    /** The preview avatar's bonus placements. */
    @Volatile
    var bonuses: List<BonusRef> = emptyList()

    /** The signals currently toggled on, observable by the UI. */
    val held: SnapshotStateList<Int> = mutableStateListOf()

    /**
     * Reads the observable list, so it agrees with holding[] only because toggle() and reset()
     * update both.
     */
    fun isHeld(signal: Int): Boolean = signal in held

    fun toggle(signal: Int) {
        // Out-of-range signals are ignored rather than throwing on the arrays.
        if (signal !in 0..<23) return
        holding[signal] = !holding[signal]
        if (holding[signal]) held.add(signal) else held.remove(signal)
    }

    /**
     * Switch the signal on for [PULSE_NANOS], raising the matching one-shot events for some signals.
     */
    fun pulse(signal: Int) {
        if (signal !in 0..<23) return
        // Example: a pulse at t keeps the signal active until t + 0.6 s, through active().
        pulseEnds[signal] = System.nanoTime() + PULSE_NANOS
        when (signal) {
            7 -> record.raise(1)
            13 -> record.raise(32)
        }
    }

    /**
     * Start one simulated leap and raise its event.
     */
    fun jump() {
        jumpStart = System.nanoTime()
        record.raise(64)
    }

    /** Queue an effect for the next frame, at most [MAX_FIRED] at a time. */
    fun fire(effect: String) {
        // Overflow is silently discarded.
        if (fired.size < MAX_FIRED) fired.add(effect)
    }

    /**
     * Mark the given cosmetics to be equipped again on the next frame.
     */
    fun wearAgain(targets: Set<Int>) {
        // An empty set leaves any earlier pending request untouched.
        if (targets.isEmpty()) return
        equipTargets = targets
        equipRequested = true
    }

    /**
     * Zero every signal, clear queued and firing effects, and drop any pending re-equip.
     */
    fun reset() {
        holding.fill(false)
        pulseEnds.fill(0L)
        jumpStart = 0L
        fired.clear()
        firing.clear()
        held.clear()
        equipRequested = false
        equipping = false
        lobbyEquipFrame = NO_FRAME
        equipTargets = emptySet()
    }

    /**
     * Honour a pending equip for the local avatar during [frame].
     * The request is latched to the frame on which it is first seen and applies only then.
     */
    internal fun lobbyEquip(frame: Int, cosmeticId: Int): Boolean {
        // Whichever of this and beginFrame() runs first consumes the request. Example: request,
        // then frame 42 latches 42, so every target checked on frame 42 returns true and frame 43
        // returns false.
        if (equipRequested) {
            equipRequested = false
            lobbyEquipFrame = frame
        }
        return lobbyEquipFrame == frame && cosmeticId in equipTargets
    }

    private fun equips(cosmeticId: Int): Boolean = equipping && cosmeticId in equipTargets

    internal fun crouching(): Boolean = active(0, System.nanoTime())

    /**
     * Leg swing speed for the walk animation: full while sprinting, lower while walking.
     */
    internal fun walkSpeed(): Float {
        // Signal 1 is checked first, so when 1 and 16 are both active the result is SPRINT_LEGS.
        val now = System.nanoTime()
        return when {
            active(1, now) -> SPRINT_LEGS
            active(16, now) -> WALK_LEGS
            else -> 0f
        }
    }

    internal fun signals(): PlayerSignalRecord {
        val now = System.nanoTime()
        // Starts from the neutral values each call, so only currently active signals leave a mark.
        PlayerSignals.NEUTRAL.values.copyInto(record.values)
        // Signals are applied in ascending order, so a later signal's writes to slots 3, 11, 17 or
        // 18 win over earlier ones.
        for (signal in 0..<23) if (active(signal, now)) apply(signal)
        // While a leap is in flight the avatar is airborne and its vertical speed follows the arc.
        val air = airSeconds(now)
        // This runs after apply(), so during a leap slot 18 replaces GLIDE_SINK or FALL_SPEED.
        // Example: at 0.55 s it is 8.4 - 32 * 0.55 = -9.2.
        if (air >= 0f) {
            record.set(11, false)
            record.set(18, JUMP_SPEED - GRAVITY * air)
        }
        return record
    }

    /**
     * Upward displacement of the preview origin during a simulated jump.
     */
    internal fun lift(): Float {
        val air = airSeconds(System.nanoTime())
        if (air < 0f) return 0f
        // Example: the peak at 8.4 / 32 = 0.2625 s gives 1.1025. At 0.55 s the formula is -0.22,
        // which max() clamps to 0.
        return max(0f, JUMP_SPEED * air - GRAVITY * air * air / 2f)
    }

    /**
     * Promote the queued effects into the firing list.
     * Run once per frame ahead of the snapshot that reads them.
     */
    internal fun beginFrame() {
        // Consumes a pending request so equips() answers true for exactly this frame.
        equipping = equipRequested
        equipRequested = false
        // Effects last only one frame: the old firing list is always cleared, even when nothing
        // new is queued.
        firing.clear()
        if (fired.isEmpty()) return
        firing.addAll(fired)
        fired.clear()
        // serials is shared by all instances, so each batch gets a serial no other batch has used.
        serials++
        serial = serials
    }

    /** Bit positions, in [OVERRIDDEN] order, of every signal the simulation has switched on. */
    private fun overrides(): Int {
        val now = System.nanoTime()
        var mask = 0
        var bit = 0
        // Example: with OVERRIDDEN = [15], an active signal 15 yields mask 1, otherwise 0.
        for (signal in OVERRIDDEN) {
            if (active(signal, now)) mask = mask or (1 shl bit)
            bit++
        }
        return mask
    }

    /** Seconds off the ground this leap, or `-1` while grounded. Spent after [JUMP_SECONDS]. */
    private fun airSeconds(now: Long): Float {
        // Zero in jumpStart marks the grounded state.
        if (jumpStart == 0L) return -1f
        val seconds = (now - jumpStart) / NANOS_PER_SECOND
        if (seconds > JUMP_SECONDS) {
            // Ends the leap as a side effect, so lift() and signals() treat the avatar as grounded
            // from then on.
            jumpStart = 0L
            return -1f
        }
        return seconds
    }

    /**
     * A signal is on if it is toggled or its pulse deadline has not passed.
     */
    private fun active(signal: Int, now: Long): Boolean = holding[signal] || now < pulseEnds[signal]

    private fun apply(signal: Int) {
        record.set(signal, true)
        when (signal) {
            // Signals 1, 2, 8 and 16 also set a horizontal speed through moving(). Signals 2, 8,
            // 9, 10 and 11 clear slot 11.
            1 -> moving(SPRINT_SPEED)
            2 -> {
                record.set(3, true)
                record.set(11, false)
                moving(SWIM_SPEED)
            }
            8 -> {
                record.set(11, false)
                record.set(18, GLIDE_SINK)
                moving(GLIDE_SPEED)
            }
            9 -> record.set(11, false)
            10 -> {
                record.set(11, false)
                record.set(18, FALL_SPEED)
            }
            11 -> record.set(11, false)
            16 -> moving(WALK_SPEED)
            21 -> record.set(3, true)
        }
    }

    /**
     * The simulation has no world position to move across, so it supplies a believable speed instead.
     */
    private fun moving(speed: Float) {
        record.set(16, true)
        // max keeps the fastest speed seen this call. Example: signals 1 and 16 together leave 5.6
        // whatever the order.
        record.set(17, max(speed, record.get(17)))
    }

    companion object {
        @JvmField
        val OVERRIDDEN = intArrayOf(15)

        /** How long a pulse keeps its signal on. */
        private const val PULSE_NANOS = 600_000_000L
        private const val NANOS_PER_SECOND = 1_000_000_000f
        private const val JUMP_SPEED = 8.4f
        private const val GRAVITY = 32f
        private const val JUMP_SECONDS = 0.55f
        private const val WALK_SPEED = 4.3f
        private const val SPRINT_SPEED = 5.6f
        private const val SWIM_SPEED = 2f
        private const val GLIDE_SPEED = 20f
        private const val GLIDE_SINK = -3f
        private const val FALL_SPEED = -15f
        private const val WALK_LEGS = 0.6f
        private const val SPRINT_LEGS = 1f
        private const val MAX_FIRED = 8
        private const val PIXELS_PER_BLOCK = 16f
        private const val NO_FRAME = Int.MIN_VALUE

        /**
         * The instance read by the preview* getters. While null, they return neutral or empty
         * values.
         */
        @Volatile
        internal var current: PreviewTryOn? = null

        /**
         * Degrees, read only by previewRoot().
         */
        @Volatile
        internal var yaw = 0f

        /**
         * The instance that lobbyTryOn() hands out for the local LobbyAvatar.
         */
        @Volatile
        internal var lobby: PreviewTryOn? = null

        /**
         * The instance set by withLobby(). It is honoured only on scopeThread.
         */
        @PublishedApi
        @Volatile
        internal var scoped: PreviewTryOn? = null

        @PublishedApi
        @Volatile
        internal var scopeThread: Thread? = null

        /**
         * Counter behind serial. It is advanced only in beginFrame().
         */
        private var serials = 0

        @JvmStatic
        fun lobbyTryOn(entity: Any?): PreviewTryOn? =
            lobby?.takeIf { entity is LobbyAvatar && entity.isLocal }

        @JvmStatic
        fun lobbySignals(entity: Any?): PlayerSignalRecord? = lobbyTryOn(entity)?.signals()

        /** Run [block] with [tryOn] scoped to the current thread, restoring the previous scope afterwards. */
        inline fun <T> withLobby(tryOn: PreviewTryOn?, block: () -> T): T {
            // A null tryOn runs the block with the existing scope unchanged.
            if (tryOn == null) return block()
            val previous = scoped
            val previousThread = scopeThread
            scopeThread = Thread.currentThread()
            scoped = tryOn
            try {
                return block()
            } finally {
                scoped = previous
                scopeThread = previousThread
            }
        }

        /**
         * A scope set on another thread reads as absent here.
         */
        private fun inScope(): PreviewTryOn? = scoped?.takeIf { scopeThread === Thread.currentThread() }

        @JvmStatic
        fun inLobbyScope(): Boolean = inScope() != null

        @JvmStatic
        fun lobbyBonuses(): List<BonusRef>? = inScope()?.bonuses

        @JvmStatic
        fun lobbyOverrideMask(): Int = inScope()?.overrides() ?: 0

        @JvmStatic
        fun lobbyEquipEvents(frame: Int, cosmeticId: Int): Int =
            if (inScope()?.lobbyEquip(frame, cosmeticId) == true) 128 else 0

        @JvmStatic
        fun previewSignals(): PlayerSignalRecord = current?.signals() ?: PlayerSignals.NEUTRAL

        @JvmStatic
        fun firing(): List<String> = current?.firing ?: emptyList()

        @JvmStatic
        fun firingSerial(): Int = current?.takeIf { it.firing.isNotEmpty() }?.serial ?: 0

        @JvmStatic
        fun equipEvents(cosmeticId: Int): Int = if (current?.equips(cosmeticId) == true) 128 else 0

        @JvmStatic
        fun overrideMask(): Int = current?.overrides() ?: 0

        @JvmStatic
        fun previewBonuses(): List<BonusRef> = current?.bonuses ?: emptyList()

        /** Fill [out] with the preview root transform: yaw rotation at pixel scale, lifted by the jump arc. */
        @JvmStatic
        fun previewRoot(out: FloatArray) {
            // k scales by 1/16 per block.
            val k = 1f / PIXELS_PER_BLOCK
            val radians = Math.toRadians(yaw.toDouble())
            val c = cos(radians).toFloat()
            val s = sin(radians).toFloat()
            // Every index not written below stays zero. Indices 0, 2, 8 and 10 hold a rotation
            // about the vertical axis scaled by k, 5 holds the vertical scale and 7 holds the
            // lift. Example: yaw 90 gives out[2] = -1/16 and out[8] = 1/16.
            out.fill(0f)
            out[0] = c * k
            out[2] = -s * k
            out[5] = k
            // The lift is added without the k scale.
            out[7] = current?.lift() ?: 0f
            out[8] = s * k
            out[10] = c * k
        }
    }
}
