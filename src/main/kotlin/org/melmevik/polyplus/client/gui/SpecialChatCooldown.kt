package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

private const val COOLDOWN_TICK_MS = 1_000L

/**
 * Milliseconds left until [untilMs] (epoch milliseconds, as Special Chat's cooldown_until), re-read
 * every second while shown; 0 once it has passed.
 */
@Composable
fun rememberCooldownRemaining(untilMs: Long): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(untilMs) {
        now = System.currentTimeMillis()
        while (now < untilMs) {
            delay(COOLDOWN_TICK_MS)
            now = System.currentTimeMillis()
        }
    }
    return (untilMs - now).coerceAtLeast(0L)
}

/** A remaining cooldown in whole seconds, rounded up: "42s" under a minute, else "3m 05s". */
fun formatCooldown(remainingMs: Long): String {
    val seconds = (remainingMs.coerceAtLeast(0L) + 999L) / 1000L
    return if (seconds < 60L) "${seconds}s" else "%dm %02ds".format(seconds / 60L, seconds % 60L)
}
