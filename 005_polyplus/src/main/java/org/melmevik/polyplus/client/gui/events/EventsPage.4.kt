/*
 * Renders a compact Discord-link button for the events page from the shared link state, forcing an
 * events reload once a link exists. Clicking starts an in-app link, or calls the accounts callback
 * when linking is unavailable.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.social.DiscordLink

@Composable
private fun LinkDiscordAction(onOpenAccounts: () -> Unit) {
    val state by DiscordLink.state.collectAsState()
    val canLink = DiscordLink.available()
    // Keyed on availability, so the link state is refreshed only when linking first becomes
    // available.
    LaunchedEffect(canLink) {
        if (canLink) DiscordLink.refresh()
    }
    // Re-runs whenever the link value changes, including first composition when already linked.
    LaunchedEffect(state.link) {
        if (state.link != null) EventsRepository.refresh(force = true)
    }
    // Nothing is shown once linked, or while the link state is still loading.
    when {
        state.link != null -> Unit
        canLink && !state.loaded -> Unit
        // While a link is in progress, the click cancels it instead of starting another.
        state.waiting -> TextButton("Cancel", onClick = DiscordLink::cancelLink, size = ControlSize.Compact)
        else -> TextButton(
            text = "Link Discord",
            onClick = {
                if (canLink) DiscordLink.startLink()
                else onOpenAccounts()
            },
            size = ControlSize.Compact,
            style = ControlStyle.Primary,
        )
    }
}
