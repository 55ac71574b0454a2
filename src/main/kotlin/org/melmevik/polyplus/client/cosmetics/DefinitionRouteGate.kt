/*
 * Callers pass in the current time, and every method shares missingUntil under the instance lock.
 */
package org.melmevik.polyplus.client.cosmetics

/**
 * Withholds the single-definition route once the server has said the route is missing, and gives it
 * again once the retry window has passed.
 */
class DefinitionRouteGate(private val retryMs: Long = 30L * 60 * 1000) {
    /**
     * Long.MIN_VALUE makes the route available until missing is first called.
     */
    private var missingUntil = Long.MIN_VALUE

    @Synchronized
    fun available(now: Long): Boolean = now >= missingUntil

    /** How long until the route would next be tried; nothing while it is already due. */
    @Synchronized
    fun waitMs(now: Long): Long = if (now >= missingUntil) 0 else missingUntil - now

    /** The route reported itself missing; withhold it until the retry window has passed. */
    @Synchronized
    fun missing(now: Long) {
        // Each call replaces the deadline. For example, with the default 1,800,000 ms and now =
        // 1,000, the route is withheld until 1,801,000.
        missingUntil = now + retryMs
    }
}
