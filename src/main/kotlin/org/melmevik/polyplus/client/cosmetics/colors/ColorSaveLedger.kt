/*
 * Keeps color saves that await a verdict and turns acks, rejections, echoes and timeouts into
 * verdicts. Each save is opened, fed server replies, and finally passed to expire, which returns
 * null if an earlier reply already settled it. The shared support state decides whether echoes and
 * rejections that name no request settle saves at once or only mark them.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/**
 * Pending color saves keyed by request id, and the correlation that turns acks,
 * rejections and echoes into verdicts. [T] is whatever the caller keeps beside
 * each pending save. Everything here is synchronized.
 */
class ColorSaveLedger<T> {
    /** A save that has not been settled yet. */
    class Entry<T>(
        val requestId: Long,
        val cosmeticId: Int?,
        val expected: Any?,
        val value: T,
    ) {
        /** Set when an echo matched this save while it was still pending. */
        var echoed = false
            internal set
        /** A rejection code that named no request, held for this save until it expires. */
        var fallbackCode: String? = null
            internal set
    }

    /**
     * Insertion order matters: it makes lastOrNull the newest save and firstOrNull the oldest.
     */
    private val pending = linkedMapOf<Long, Entry<T>>()

    /** What is known about the server acknowledging saves; see [AckSupport]. */
    @Volatile
    var support: AckSupport = AckSupport.Unknown
        private set

    /** Opens a save; [value] receives the newest pending save for the same cosmetic, if any. */
    @Synchronized
    fun open(requestId: Long, cosmeticId: Int?, expected: Any?, value: (Entry<T>?) -> T): Entry<T> {
        // A null cosmeticId never links to an earlier save.
        val earlier = cosmeticId?.let { id -> pending.values.lastOrNull { it.cosmeticId == id } }
        val entry = Entry(requestId, cosmeticId, expected, value(earlier))
        // Reusing a pending id replaces that entry but keeps its original place in the order.
        pending[requestId] = entry
        return entry
    }

    /** Forgets [entry] without a verdict; false if it was no longer pending. */
    @Synchronized
    fun drop(entry: Entry<T>): Boolean = pending.remove(entry.requestId, entry)

    @Synchronized
    fun hasPending(cosmeticId: Int): Boolean = pending.values.any { it.cosmeticId == cosmeticId }

    /** Pending saves for the same cosmetic as [entry] that were opened after it. */
    @Synchronized
    fun pendingAfter(entry: Entry<T>): List<Entry<T>> {
        val cosmeticId = entry.cosmeticId ?: return emptyList()
        // Here "after" means a larger request id, not a later insertion.
        return pending.values.filter { it.cosmeticId == cosmeticId && it.requestId > entry.requestId }
    }

    @Synchronized
    fun acknowledge(requestId: Long): Entry<T>? {
        // Any ack, even for an id that is not pending, marks acks as supported.
        support = AckSupport.Supported
        return pending.remove(requestId)
    }

    @Synchronized
    fun reject(requestId: Long): Entry<T>? {
        val entry = pending.remove(requestId) ?: return null
        // Unlike an ack, a rejection for an id that is not pending leaves support unchanged.
        support = AckSupport.Supported
        return entry
    }

    /**
     * An echo of [value] for [cosmeticId]. Without ack support the matching saves
     * are settled and returned; otherwise they are only marked as echoed and stay
     * pending.
     */
    @Synchronized
    fun echo(cosmeticId: Int?, value: Any?): List<Entry<T>> {
        val matching = pending.values.filter { it.cosmeticId == cosmeticId && it.expected == value }
        // Unknown is treated like Supported here: the echo is recorded and the verdict waits for
        // expire.
        if (support != AckSupport.Unsupported) {
            matching.forEach { it.echoed = true }
            return emptyList()
        }
        matching.forEach { pending.remove(it.requestId) }
        return matching
    }

    /**
     * A rejection that names no request. Ignored once acks are supported. The save
     * for [mentionedCosmeticId], or else the oldest one, is settled and returned
     * without ack support; while support is unknown the code is held on it instead.
     */
    @Synchronized
    fun uncorrelated(code: String, mentionedCosmeticId: Int?): Entry<T>? {
        if (support == AckSupport.Supported) {
            return null
        }
        // A save for the mentioned cosmetic wins, otherwise the oldest pending save; with saves
        // for cosmetics 1 then 3 and cosmetic 3 mentioned, the second is picked.
        val entry = pending.values.firstOrNull { mentionedCosmeticId != null && it.cosmeticId == mentionedCosmeticId }
            ?: pending.values.firstOrNull()
            ?: return null
        if (support == AckSupport.Unsupported) {
            pending.remove(entry.requestId)
            return entry
        }
        // Only the first such code sticks to a save.
        if (entry.fallbackCode == null) {
            entry.fallbackCode = code
        }
        return null
    }

    /**
     * Settles [entry] when its wait runs out, or returns null if it was already
     * settled. [echoExpected] makes a save with neither echo nor ack unconfirmed
     * rather than saved.
     */
    @Synchronized
    fun expire(entry: Entry<T>, echoExpected: Boolean): SaveVerdict? {
        // Removing by id and entry together keeps a newer save that reuses the id from being
        // settled here.
        if (!pending.remove(entry.requestId, entry)) {
            return null
        }
        if (entry.echoed) {
            // An echoed save reaching expire means no ack came for it, so Unknown turns into
            // Unsupported.
            if (support == AckSupport.Unknown) {
                support = AckSupport.Unsupported
            }
            return SaveVerdict.Saved
        }
        entry.fallbackCode?.let { return SaveVerdict.Rejected(it) }
        // With support Unknown and echoExpected false, a save with no reply counts as Saved; with
        // echoExpected true it is Unconfirmed.
        return if (support == AckSupport.Supported || echoExpected) {
            SaveVerdict.Unconfirmed
        } else {
            SaveVerdict.Saved
        }
    }

    /** Clears every pending save and what is known about ack support; returns the saves that were pending. */
    @Synchronized
    fun reset(): List<Entry<T>> {
        support = AckSupport.Unknown
        // The copy is taken before clearing so the caller still gets the dropped saves.
        val taken = pending.values.toList()
        pending.clear()
        return taken
    }
}
