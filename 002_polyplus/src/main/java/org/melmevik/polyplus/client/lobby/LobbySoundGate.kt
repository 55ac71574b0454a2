package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.blaze3d.audio.Channel
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.lwjgl.openal.AL10
import org.melmevik.polyplus.mixin.client.access.ChannelAccessor

/**
 * Holds OpenAL sources back so a group of channels starts together,
 * either once all of them have been played or a delay after another
 * group started.
 */
@StabilityInferred(parameters = 1)
object LobbySoundGate {

    /**
     * `delay` is in nanoseconds and only matters when `after` is set.
     */
    class Group(internal val after: Group?, internal val delay: Long) {
        internal val waiting = HashSet<Channel>()
        /**
         * OpenAL source names, started together in one call.
         */
        internal val ready = ArrayList<Int>()
        internal val created = System.nanoTime()

        /** Set when the group starts; dependents count their delay from it. */
        @Volatile
        internal var startedAt = 0L
    }

    private val lock = Any()
    private val groups = ArrayList<Group>()
    /**
     * A single daemon thread runs every timed start and does not keep the JVM alive on exit.
     */
    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "PolyPlus Lobby Audio").apply { isDaemon = true }
        }
    }

    private const val EXPIRE_NANOS = 3_000_000_000L

    /**
     * Takes [channels] into a new group. Without [after] the group starts
     * once every channel has been played; with [after] it starts
     * [delayNanos] after [after] has started.
     */
    fun hold(channels: Collection<Channel>, after: Group? = null, delayNanos: Long = 0): Group = synchronized(lock) {
        val group = Group(after, delayNanos)
        for (channel in channels) {
            // Channels already playing count as ready at once; the rest wait for `play`.
            if (channel.playing()) group.ready.add(channel.source()) else group.waiting.add(channel)
        }
        groups.add(group)
        // When `after` has not started yet, its own `start` schedules this group later.
        if (after == null) settle(group)
        else if (after.startedAt != 0L) schedule(group, after.startedAt + delayNanos)
        group
    }

    /** Drops [group] and the groups that wait on it. */
    fun cancel(group: Group?) {
        if (group == null) return
        // Only direct dependents are removed; groups waiting on those stay.
        synchronized(lock) { groups.removeAll { it === group || it.after === group } }
    }

    /** Starts groups without a predecessor that have waited longer than [EXPIRE_NANOS]. */
    fun expire() {
        synchronized(lock) {
            val now = System.nanoTime()
            // The filter copies the list, so `start` can remove from `groups` mid-loop. Groups
            // with a predecessor never expire here.
            for (group in groups.filter {
                it.after === null && now - it.created > EXPIRE_NANOS
            }) start(group)
        }
    }

    /** Moves [channel] from waiting to ready in the group holding it and
     *  starts that group once it is complete. Returns whether a group
     *  held the channel. */
    @JvmStatic
    fun play(channel: Channel): Boolean {
        synchronized(lock) {
            val group = groups.firstOrNull { channel in it.waiting } ?: return false
            group.waiting.remove(channel)
            group.ready.add(channel.source())
            settle(group)
            return true
        }
    }

    private fun settle(group: Group) {
        // Groups with a predecessor start only from their timer, never from completion.
        if (group.after !== null || group.waiting.isNotEmpty()) return
        start(group)
    }

    private fun start(group: Group) {
        // A group already started or cancelled is gone from the list, so a stale timer does
        // nothing and each group starts at most once.
        if (!groups.remove(group)) return
        group.startedAt = System.nanoTime()
        // One `alSourcePlayv` call starts every held source at the same instant.
        if (group.ready.isNotEmpty()) AL10.alSourcePlayv(group.ready.toIntArray())
        for (dependent in groups.filter { it.after === group }) {
            schedule(dependent, group.startedAt + dependent.delay)
        }
    }

    /**
     * For a due time 50 ms away the task wakes after 30 ms. A due time already past gives a delay
     * of 0 and no spin.
     */
    private fun schedule(group: Group, due: Long) {
        // Sleeps until 20ms before the due time, then spins for a precise start.
        timer.schedule({
            // The spin runs outside the lock, so other callers are not blocked for the last
            // stretch.
            while (System.nanoTime() < due) Thread.onSpinWait()
            synchronized(lock) { start(group) }
        }, (due - System.nanoTime() - 20_000_000).coerceAtLeast(0), TimeUnit.NANOSECONDS)
    }

    private fun Channel.source() = (this as ChannelAccessor).`polyplus$source`()
}
