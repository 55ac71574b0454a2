package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable

/** Shared composable lambda that draws the lobby performance readout. */
object ComposableSingletonsBuiltinWidgetsKt {
    /**
     * Kept in an object so one lambda instance is shared, not rebuilt per use.
     */
    val lobbyPerformance: @Composable () -> Unit = { LobbyPerformance() }
}
