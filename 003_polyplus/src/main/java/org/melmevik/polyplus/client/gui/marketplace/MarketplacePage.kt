/*
 * Shows the marketplace screen: a consent prompt until online use is allowed, then a failure
 * panel, a loading panel or the full layout, chosen by the state's phase. One keyed effect loads
 * the state and then syncs the player on a fixed interval, and it restarts whenever consent is
 * granted or the retry counter rises.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent

/** Gates loading behind online consent, with retry and periodic player sync. */
@Composable
fun BoxScope.MarketplacePage(onBack: () -> Unit, onWardrobe: () -> Unit) {
    // The state is remembered once, so each retry reloads the same object rather than replacing
    // it.
    val state = remember { MarketplaceState() }
    var consent by rememberOnlineConsent()
    // Only the Try again button bumps this; as an effect key, each bump cancels the running effect
    // and starts loading again.
    var attempt by remember { mutableIntStateOf(0) }

    // Once loaded, keep re-syncing the player from the menu too.
    LaunchedEffect(state, consent, attempt) {
        // Nothing is fetched without consent; granting it changes a key, which relaunches this
        // block.
        if (!consent) return@LaunchedEffect
        PolyPlusClient.refreshCosmeticsIfNeeded()
        state.load()
        // The loop ends only when the effect is cancelled, because a key changed or the page left
        // composition.
        while (true) {
            // The delay comes first, so the first sync happens 1.5 seconds after load returns.
            delay(PLAYER_SYNC_MILLIS)
            state.syncPlayer()
        }
    }

    PageScrim()
    // Consent is checked first, so the failure and loading panels never show before it is granted.
    when {
        !consent -> Box(Modifier.centerColumn(), Alignment.Center) {
            ConsentStep(
                "The Marketplace needs online services.",
                Modifier.width(consentWidth),
                onBack,
            ) { consent = true }
        }
        state.phase == MarketPhase.Failed -> EmptyState(
            "Couldn't reach the store", Modifier.centerColumn().panel(),
            "Check your connection and try again.",
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton("Back", Modifier.height(38.dp), ButtonStyle.Secondary, onBack)
                TextButton(
                    "Try again", themedIcon("refresh"), Modifier.height(38.dp),
                    ButtonStyle.Primary, true,
                ) { attempt++ }
            }
        }
        // Any other phase falls through to the full layout.
        state.phase == MarketPhase.Loading -> EmptyState(
            "Loading the store", Modifier.centerColumn().panel(),
        )
        else -> MarketplaceLayout(state, onBack, onWardrobe)
    }
}

/**
 * Interval between player syncs, in milliseconds.
 */
private const val PLAYER_SYNC_MILLIS = 1_500L
