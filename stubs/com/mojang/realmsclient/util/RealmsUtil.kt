// Stand-in for the Realms client's helpers (host library, not rebuilt): how long ago an instant was.
package com.mojang.realmsclient.util

import java.time.Duration
import java.time.Instant
import net.minecraft.network.chat.Component

object RealmsUtil {
    /** "5 minutes ago", "3 hours ago", "2 days ago"; under a minute is "just now". */
    @JvmStatic
    fun convertToAgePresentationFromInstant(date: Instant): Component {
        val age = Duration.between(date, Instant.now()).coerceAtLeast(Duration.ZERO)
        return Component.literal(
            when {
                age.toDays() > 0 -> "${age.toDays()} day${plural(age.toDays())} ago"
                age.toHours() > 0 -> "${age.toHours()} hour${plural(age.toHours())} ago"
                age.toMinutes() > 0 -> "${age.toMinutes()} minute${plural(age.toMinutes())} ago"
                else -> "just now"
            }
        )
    }

    private fun plural(n: Long) = if (n == 1L) "" else "s"

    /** Intermediary name of [convertToAgePresentationFromInstant]. */
    @JvmStatic
    fun method_25282(date: Instant): Component = convertToAgePresentationFromInstant(date)
}
