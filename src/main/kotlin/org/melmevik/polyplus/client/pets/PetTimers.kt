package org.melmevik.polyplus.client.pets

/**
 * Pure due-tests shared by the pet timers: due when [every] has passed since the last time, when there
 * was no last time, or when the clock went backwards.
 */
object PetTimers {
    /** Long flavor; [Long.MIN_VALUE] marks "never". */
    fun due(now: Long, last: Long, every: Long): Boolean =
        last == Long.MIN_VALUE || now < last || now - last >= every

    /** Int flavor; [Int.MIN_VALUE] marks "never". */
    fun due(now: Int, last: Int, every: Int): Boolean =
        last == Int.MIN_VALUE || now < last || now - last >= every
}
