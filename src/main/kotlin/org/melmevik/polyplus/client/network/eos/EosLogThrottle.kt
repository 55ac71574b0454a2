package org.melmevik.polyplus.client.network.eos

/**
 * Keeps a repeating log line (an EOS callback's, a party tick step's failure) from flooding the log:
 * one message a [windowMillis] per signature goes through.
 */
class EosLogThrottle(private val windowMillis: Long = 10_000L) {
    private class Seen(var loggedAt: Long, var hidden: Int)

    private val seen = HashMap<String, Seen>()

    /**
     * Null while [signature] was logged less than a window before [now] (the repeat is counted);
     * else the count of repeats hidden since it was last logged, and this one is to be logged.
     */
    @Synchronized
    fun onMessage(signature: String, now: Long): Int? {
        val entry = seen[signature]
        if (entry == null) {
            seen[signature] = Seen(now, 0)
            return 0
        }
        if (now - entry.loggedAt < windowMillis) {
            entry.hidden++
            return null
        }
        val hidden = entry.hidden
        entry.loggedAt = now
        entry.hidden = 0
        return hidden
    }
}
