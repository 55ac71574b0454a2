/*
 * Holds groups of sounds back from playing until all their channels are ready, then starts every
 * held OpenAL source in one call so they begin together. A sound moves from a group's pending set
 * to its waiting set when bound to a channel, then into ready when that channel reaches play. A
 * root group starts once nothing is left pending or waiting, while a following group starts only
 * on a timer set from its predecessor's first start plus its delay. All state is guarded by one
 * lock, and expiry bounds how long a stuck root group can hold its sounds.
 */
package org.melmevik.polyplus.client.lobby

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import net.minecraft.class_1113
import net.minecraft.class_4224
import org.lwjgl.openal.AL10
import org.melmevik.polyplus.mixin.client.access.ChannelAccessor

/**
 * Holds groups of sounds until all of their channels are ready, then starts their sources with a
 * single call. A group may follow another: it starts once that group has started plus its delay.
 * Scheduled starts spin out the last part of the wait to absorb the timer's wakeup jitter.
 */
internal object LobbySoundGate {
    /**
     * A group with a non-null after never starts by settling; only a timer scheduled from its
     * predecessor's start, or cancel, can move it on.
     */
    class Group(
        internal val after: Group?,
        internal val delay: Long,
    ) {
        internal val pending = HashSet<class_1113>()
        internal val waiting = HashSet<class_4224>()
        internal val ready = ArrayList<class_4224>()
        internal val created = System.nanoTime()
        /**
         * Set once and never cleared; after release, channels that arrive late are played at once
         * instead of collected.
         */
        internal var released = false

        /**
         * Zero means the group has not started; any nonzero value is the start time followers
         * schedule from.
         */
        @Volatile
        internal var startedAt = 0L

        internal fun empty() = pending.isEmpty() && waiting.isEmpty()
    }

    private val lock = Any()
    private val groups = ArrayList<Group>()

    // How long before the due time the timer wakes up and spins.
    private const val SPIN_NANOS = 20_000_000L
    /**
     * Three seconds; expire releases a root group after this and forces a start mark after twice
     * this, six seconds.
     */
    private const val EXPIRE_NANOS = 3_000_000_000L

    /**
     * Daemon thread, so pending starts never keep the process alive.
     */
    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "PolyPlus Lobby Audio").apply { isDaemon = true }
        }
    }

    /** A group released once every one of [sounds] has resolved and arrived at play. */
    fun hold(
        sounds: Collection<class_1113>,
        after: Group? = null,
        delayNanos: Long = 0L,
    ): Group = synchronized(lock) {
        Group(after, delayNanos).also {
            it.pending += sounds
            groups += it
            // If the predecessor already started, schedule now from its start time; otherwise
            // begin schedules this group when the predecessor starts.
            if (after != null && after.startedAt != 0L) schedule(it, after.startedAt + delayNanos)
        }
    }

    /** A prepared sound failed, so its group must not wait on it. */
    fun forget(group: Group, sound: class_1113) = synchronized(lock) {
        // Settling only when the sound was actually pending avoids starting a group for an unknown
        // sound.
        if (group.pending.remove(sound)) settle(group)
    }

    /** Drops [group] and the groups following it, playing and stopping the sources they held back. */
    fun cancel(group: Group?) {
        if (group == null) return
        synchronized(lock) {
            // Direct followers are dropped, and so are groups that follow those followers.
            val dropped = groups.filter { it === group || it.after === group }.toMutableList()
            var i = 0
            while (i < dropped.size) {
                val g = dropped[i++]
                dropped += groups.filter { it.after === g && it !in dropped }
            }
            groups.removeAll(dropped)
            val held = dropped.filter { !it.released }.flatMap { it.ready }.sources()
            if (held.isNotEmpty()) {
                AL10.alSourcePlayv(held)
                AL10.alSourceStopv(held)
            }
        }
    }

    /**
     * Releases leading groups that have waited too long, so sound still plays if something never
     * resolves. Groups that have waited twice as long are marked as started even with nothing ready.
     */
    fun expire() = synchronized(lock) {
        val now = System.nanoTime()
        // Only root groups expire; followers still depend on their predecessor's timer.
        for (group in groups.filter { it.after == null && now - it.created > EXPIRE_NANOS }) {
            start(group)
            // Beginning with no channels still records startedAt, so followers get scheduled even
            // when nothing ever arrived.
            if (now - group.created > 2 * EXPIRE_NANOS) begin(group, emptyList())
        }
    }

    /** Moves [sound] from its group's pending set to waiting on [channel]. */
    @JvmStatic
    fun bind(sound: class_1113, channel: class_4224): Unit = synchronized(lock) {
        // A sound in no held group is ignored and plays normally.
        val group = groups.find { sound in it.pending } ?: return
        group.pending -= sound
        group.waiting += channel
    }

    /** Returns whether [channel] belongs to a held group and its play is handled here. */
    @JvmStatic
    fun play(channel: class_4224): Boolean = synchronized(lock) {
        val group = groups.find { channel in it.waiting } ?: return false
        group.waiting -= channel
        // A late channel in a released group plays alone; the group leaves the list once nothing
        // remains to wait for.
        if (group.released) {
            if (group.empty()) groups -= group
            begin(group, listOf(channel))
        } else {
            group.ready += channel
            settle(group)
        }
        true
    }

    private fun settle(group: Group) {
        if (group.after == null && group.empty()) start(group)
    }

    private fun start(group: Group) {
        // Guards against double starts and against starting a group that cancel already removed.
        if (group.released || group !in groups) return
        group.released = true
        // A group still waiting on channels stays listed so late arrivals are found and played.
        if (group.empty()) groups -= group
        if (group.ready.isNotEmpty() || group.empty()) begin(group, group.ready)
    }

    private fun begin(group: Group, channels: List<class_4224>) {
        // Downstream groups wait their delay from the first start, not from later stragglers.
        val live = channels.sources()
        if (live.isNotEmpty()) AL10.alSourcePlayv(live)
        // Later calls for stragglers play their channels but do not reset startedAt or reschedule
        // followers.
        if (group.startedAt != 0L) return
        group.startedAt = System.nanoTime()
        for (next in groups.filter { it.after === group }) schedule(next, group.startedAt + next.delay)
    }

    private fun schedule(group: Group, due: Long) {
        timer.schedule({
            // Spin out the last of the gap to absorb the timer's wakeup jitter.
            while (System.nanoTime() < due) Thread.onSpinWait()
            synchronized(lock) { start(group) }
        }, (due - System.nanoTime() - SPIN_NANOS).coerceAtLeast(0), TimeUnit.NANOSECONDS)
    }

    /**
     * Channels whose source is not yet initialized are skipped, so they are not passed to OpenAL.
     */
    private fun List<class_4224>.sources() =
        map { it as ChannelAccessor }
            .filter { it.`polyplus$initialized`().get() }
            .map { it.`polyplus$source`() }
            .toIntArray()
}
