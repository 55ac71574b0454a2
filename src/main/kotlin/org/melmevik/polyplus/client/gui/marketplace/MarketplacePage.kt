/*
 * Shows the marketplace page, first asking for online consent and then switching between a loading
 * panel, a failure panel with retry, or the full store layout based on the state's phase. One
 * keyed effect loads the store once consent exists and then polls player data every 1500 ms. The
 * retry counter and the consent flag are both effect keys, so changing either restarts that
 * coroutine. The NexGems modal sits outside the branch choice and writes its credit notice into
 * the shared state.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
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
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.wardrobe.NexGemsModal

@Composable
fun BoxScope.MarketplacePage(onBack: () -> Unit, onWardrobe: () -> Unit) {
    // Remembered so the same instance survives recomposition; as an effect key it would restart
    // loading if it were recreated.
    val state = remember { MarketplaceState() }
    var consent by rememberOnlineConsent()
    // Read only as an effect key, so bumping it is what reruns the load.
    var attempt by remember { mutableIntStateOf(0) }

    // Once consent is given, load the store, then keep the player's data synced periodically.
    LaunchedEffect(state, consent, attempt) {
        // The effect relaunches when consent turns true, so returning here just waits for that.
        if (!consent) return@LaunchedEffect
        PolyPlusClient.refreshCosmeticsIfNeeded()
        state.load()
        // Runs until the page leaves composition or a key changes, which cancels it at the delay.
        while (true) {
            delay(PLAYER_SYNC_MILLIS)
            state.syncPlayer()
        }
    }

    PageScrim()
    // Consent is checked first, so no loading or failure panel appears before the player agrees.
    when {
        !consent -> Box(centerColumn(), contentAlignment = Alignment.Center) {
            ConsentStep(
                "The Marketplace needs online services.",
                Modifier.width(consentWidth),
                onDismiss = onBack,
                onAccepted = { consent = true },
            )
        }

        state.phase == MarketPhase.Failed -> EmptyState(
            "Couldn't reach the store",
            centerColumn().panel(),
            "Check your connection and try again.",
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton("Back", onClick = onBack, style = ControlStyle.Secondary, size = ControlSize.Large)
                // Incrementing cancels the running effect and starts a fresh load, including the
                // cosmetics refresh.
                TextButton("Try again", "refresh", onClick = { attempt++ }, style = ControlStyle.Primary, size = ControlSize.Large)
            }
        }

        state.phase == MarketPhase.Loading -> EmptyState("Loading the store", centerColumn().panel())

        else -> MarketplaceLayout(state, onBack, onWardrobe)
    }

    // Shows a notice with the credited amount after a NexGems purchase.
    NexGemsModal(onCredited = { nexgems -> state.notice = "Credited $nexgems NexGems to your account!" })
}

/**
 * First sync happens 1500 ms after load, then about 40 times a minute (60000 / 1500).
 */
private const val PLAYER_SYNC_MILLIS = 1500L
