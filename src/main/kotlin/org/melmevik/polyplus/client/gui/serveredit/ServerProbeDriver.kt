package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Drives [probe] for as long as it is composed: ticks it, closes it on dispose and pings again
 * whenever [address] changes. An invalid address only resets the probe; with [debounce] the ping
 * waits a moment before it starts.
 */
@Composable
fun DriveServerProbe(probe: ServerStatusProbe, address: String, valid: Boolean, debounce: Boolean = true) {
    // Closing on dispose shuts the probe's pinger once the editor leaves composition.
    DisposableEffect(probe) { onDispose(probe::close) }
    LaunchedEffect(probe) {
        while (isActive) {
            probe.tick()
            delay(PROBE_TICK_MILLIS)
        }
    }
    // The delay is cancelled when the address changes again, so only the latest address gets pinged.
    LaunchedEffect(probe, address) {
        // Reset runs even for an invalid address, so the status left from the previous address is
        // cleared.
        probe.reset(address)
        if (!valid) return@LaunchedEffect
        if (debounce) delay(PING_DEBOUNCE_MILLIS)
        probe.ping()
    }
}

private const val PING_DEBOUNCE_MILLIS = 500L

private const val PROBE_TICK_MILLIS = 50L
