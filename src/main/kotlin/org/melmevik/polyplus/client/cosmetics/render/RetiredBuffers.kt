/*
 * Queues discard callbacks per owner, each with a due time, and runs them later. retire delays a
 * callback by the grace period, discardNow makes it due at the next expire, and flush runs all of
 * one owner's entries at once. Callbacks always run outside the lock.
 */
package org.melmevik.polyplus.client.cosmetics.render

/** Buffers a cosmetic let go of, discarded once a grace period has passed, or at once when their owner is flushed. */
internal class RetiredBuffers(private val graceMs: Long, private val retryMs: Long = RETRY_MS) {

    private class Entry(val owner: Any, val discard: () -> Boolean, var due: Long)

    private val entries = ArrayList<Entry>()

    val size: Int get() = synchronized(this) { entries.size }

    @Synchronized
    fun retire(owner: Any, discard: () -> Boolean, now: Long) {
        // With graceMs 5000, retiring at 1000 makes the entry due at 6000; if its discard fails
        // then, it is next due at 7000.
        entries += Entry(owner, discard, now + graceMs)
    }

    @Synchronized
    fun discardNow(owner: Any, discard: () -> Boolean, now: Long) {
        entries += Entry(owner, discard, now)
    }

    /** Releases what is due; a discard that returns false is tried again after [retryMs]. */
    fun expire(now: Long) {
        val due = ArrayList<Entry>()
        synchronized(this) {
            val held = entries.iterator()
            while (held.hasNext()) {
                val entry = held.next()
                if (entry.due <= now) {
                    held.remove()
                    due += entry
                }
            }
        }
        for (entry in due) {
            // A true result drops the entry; false puts it back with a new due time.
            if (entry.discard()) continue
            entry.due = now + retryMs
            synchronized(this) { entries += entry }
        }
    }

    fun flush(owner: Any) {
        val due = ArrayList<Entry>()
        synchronized(this) {
            val held = entries.iterator()
            while (held.hasNext()) {
                val entry = held.next()
                if (entry.owner === owner) {
                    held.remove()
                    due += entry
                }
            }
        }
        // Results are ignored here, so a discard that returns false is not queued again.
        for (entry in due) entry.discard()
    }

    private companion object {
        const val RETRY_MS = 1_000L
    }
}
