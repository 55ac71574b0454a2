/*
 * Invalidates playbacks by bumping one counter: a play keeps the ticket() it started with, and
 * open() or send() compare it to the current generation, which cancel() advances.
 */
package org.melmevik.polyplus.client.emotes

/**
 * Decides which emote playbacks still stand. Each one is stamped with the [ticket] current when it started and may act only while that
 * ticket is still the latest — stopping every emote ends them all at once. All state is guarded by one monitor, so a message racing a stop is
 * either delivered before the stop or blocked until it has finished; a stopped emote can never slip through afterwards.
 */
internal class EmotePlayGate {
    private var generation = 0L

    fun ticket(): Long = synchronized(this) { generation }

    /** Whether a play stamped with [ticket] still stands. A play fired outside any emote ([ticket] `null`) always does. */
    fun open(ticket: Long?): Boolean = synchronized(this) { ticket == null || ticket == generation }

    /** Ends every emote that has started. Runs [then] under the lock. */
    fun <T> cancel(then: () -> T): T = synchronized(this) {
        // Bumped before then() runs, so a send() blocked on the monitor finds its ticket stale
        // once it enters, and a ticket taken inside then() is already the new one.
        generation++
        then()
    }

    /** Runs [action] unless its play has been cancelled — so nothing sends behind a stop. [ticket] `null` is never cancelled. */
    fun <T> send(ticket: Long?, action: () -> T): T? = synchronized(this) {
        if (ticket != null && ticket != generation) null else action()
    }
}
