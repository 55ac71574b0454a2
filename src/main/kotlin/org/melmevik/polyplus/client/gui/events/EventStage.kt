/*
 * Shows a claim-reveal overlay inside a Box whenever EventsStage holds a pending event and slot,
 * themed for that event, and clears it through EventsStage on dismiss.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.events.getTheme
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent

@Composable
fun BoxScope.EventRevealHost(onBrowse: (() -> Unit)?) {
    // Nothing is drawn while no reveal is pending.
    val reveal = EventsStage.reveal() ?: return
    val (event, slot) = reveal
    val theme = getTheme(event)
    // onBrowse may be null and is passed through unchanged.
    ClaimReveal(
        event = event,
        slot = slot,
        theme = theme,
        onBrowse = onBrowse,
        onClose = { EventsStage.dismiss() }
    )
}
