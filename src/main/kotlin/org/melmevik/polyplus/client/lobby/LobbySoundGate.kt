package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.audio.Channel
import net.minecraft.client.resources.sounds.SoundInstance
import org.lwjgl.openal.AL10
import org.melmevik.polyplus.mixin.client.access.ChannelAccessor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Holds [Channel]s back from AL playback until their whole [Group] is ready, then starts
 * them together with a single alSourcePlayv call.
 *
 * Every sound is registered into its [Group] with [hold], bound to the [Channel] it streams
 * into with [bind], and gated in [play]. A group is then released one of two ways:
 *
 * - an opening group ([hold] with `after == null`) starts as soon as every sound is bound
 *   and ready, or by [expire] once it has waited too long;
 * - a chained group ([hold] with an `after`) starts on a timer, `delayNanos` after the
 *   group that precedes it started playing.
 *
 * All state is guarded by [lock].
 */
object LobbySoundGate {
    public class Group(internal val after: Group?, internal val delay: Long) {
        internal val pending: HashSet<SoundInstance> = HashSet()
        internal val waiting: HashSet<Channel> = HashSet()
        internal val ready: ArrayList<Channel> = ArrayList()
        internal val created: Long = System.nanoTime()
        internal var released: Boolean = false
        // Set once the group has actually started playing; chained groups key off it.
        @Volatile internal var startedAt: Long = 0L

        /**
         * This ignores ready: a group counts as empty once every sound is bound and every bound
         * channel has reached play.
         */
        internal fun empty(): Boolean = pending.isEmpty() && waiting.isEmpty()
    }

    private val lock = Any()
    private val groups = ArrayList<Group>()
    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "PolyPlus Lobby Audio").apply { isDaemon = true }
        }
    }

    // Opening groups still unreleased this long after creation are started by [expire].
    private const val EXPIRE_NANOS = 3_000_000_000L

    // The timer fires this far before the deadline and busy-waits the rest of the way.
    private const val SPIN_NANOS = 20_000_000L

    /**
     * @param after the group this one follows; it begins [delayNanos] after that group
     *   starts. Null for an opening group, which starts once every sound is bound and ready.
     * @param delayNanos how long after [after] starts the group begins.
     */
    public fun hold(sounds: Collection<SoundInstance>, after: Group? = null, delayNanos: Long = 0): Group =
        synchronized(lock) {
            val group = Group(after, delayNanos)
            group.pending.addAll(sounds)
            groups.add(group)
            // A predecessor that is already running will not schedule this group itself.
            if (after != null && after.startedAt != 0L) schedule(group, after.startedAt + delayNanos)
            group
        }

    /** Drops [sound] from [group]'s pending set so it no longer blocks release. */
    public fun forget(group: Group, sound: SoundInstance): Unit = synchronized(lock) {
        // Only an actual removal can complete the group.
        if (group.pending.remove(sound)) settle(group)
    }

    /** Drops [group] and every group chained directly after it, stopping any sources already gated. */
    public fun cancel(group: Group?): Unit {
        if (group == null) return
        synchronized(lock) {
            val cancelled = groups.filter { it === group || it.after === group }
            groups.removeAll(cancelled)
            // Released groups already handed their ready channels to begin, so only unreleased
            // ones still hold gated sources.
            val sources = sources(cancelled.filter { !it.released }.flatMap { it.ready })
            if (sources.isNotEmpty()) {
                AL10.alSourcePlayv(sources)
                AL10.alSourceStopv(sources)
            }
        }
    }

    /** Starts every opening group that has been waiting too long. */
    public fun expire(): Unit = synchronized(lock) {
        val now = System.nanoTime()
        // Example: a group created 4 s ago is started. One created 7 s ago is also marked begun
        // with nothing playing.
        val expired = groups.filter { it.after == null && now - it.created > EXPIRE_NANOS }
        for (group in expired) {
            start(group)
            // Long overdue: mark it started even with nothing playing so chained groups get scheduled.
            if (now - group.created > EXPIRE_NANOS * 2) begin(group, emptyList())
        }
    }

    /** Moves [sound] from pending to waiting on [channel] in the group that holds it. */
    @JvmStatic
    public fun bind(sound: SoundInstance, channel: Channel): Unit = synchronized(lock) {
        val group = groups.firstOrNull { sound in it.pending } ?: return
        group.pending.remove(sound)
        group.waiting.add(channel)
    }

    /**
     * Gates playback of [channel] if it belongs to a held group.
     *
     * @return true if the channel was gated.
     */
    @JvmStatic
    public fun play(channel: Channel): Boolean = synchronized(lock) {
        val group = groups.firstOrNull { channel in it.waiting } ?: return false
        group.waiting.remove(channel)
        if (group.released) {
            // Group already started (scheduled after group, or expired): play by itself.
            if (group.empty()) groups.remove(group)
            begin(group, listOf(channel))
        } else {
            group.ready.add(channel)
            settle(group)
        }
        true
    }

    /** Starts an opening group once every sound in it is bound and ready. */
    private fun settle(group: Group) {
        // Chained groups are never started here, only by their timer.
        if (group.after == null && group.empty()) start(group)
    }

    private fun start(group: Group): Unit {
        // A group that cancel removed is no longer in groups, so a timer that fires afterwards
        // does nothing.
        if (group.released || group !in groups) return
        group.released = true
        // A group with channels still waiting stays listed so that play can find them and start
        // each one alone.
        if (group.empty()) groups.remove(group)
        // A group with nothing left to wait for begins now, even with no ready channel, so that
        // its chained groups are still scheduled.
        if (group.ready.isNotEmpty() || group.empty()) begin(group, group.ready)
    }

    private fun begin(group: Group, channels: List<Channel>): Unit {
        val sources = sources(channels)
        if (sources.isNotEmpty()) AL10.alSourcePlayv(sources)
        // startedAt is set only on the first begin, so channels that arrive after release, or
        // repeated expire calls, never schedule chained groups a second time.
        if (group.startedAt != 0L) return
        group.startedAt = System.nanoTime()
        // Chain the groups that follow this one off its actual start.
        for (next in groups.filter { it.after === group }) {
            schedule(next, group.startedAt + next.delay)
        }
    }

    /** Arms the timer that starts [group] at the [System.nanoTime] value [at]. */
    private fun schedule(group: Group, at: Long) {
        // The timer has one thread, so while this task spins, other due groups wait behind it.
        timer.schedule(Runnable {
            // Spin the last stretch up to the deadline.
            while (System.nanoTime() < at) Thread.onSpinWait()
            synchronized(lock) { start(group) }
        }, (at - System.nanoTime() - SPIN_NANOS).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
    }

    /**
     * Channels whose stream is uninitialized are left out, so they are not started.
     */
    private fun sources(channels: List<Channel>): IntArray =
        channels
            .map { it as ChannelAccessor }
            // Skip channels whose stream is not initialized yet.
            .filter { it.`polyplus$initialized`().get() }
            .map { it.`polyplus$source`() }
            .toIntArray()
}
