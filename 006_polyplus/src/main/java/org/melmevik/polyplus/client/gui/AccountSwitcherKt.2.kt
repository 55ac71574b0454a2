package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHeader
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.screens.shellModalSize

@Composable
private fun AccountSwitcherContentBody(close: () -> Unit, actions: AccountActions, state: AccountsPanelState) {
    // Tapping the dimmed area outside the card closes the switcher. The null indication draws no
    // ripple, and notFocusable keeps the scrim out of focus traversal.
    val blocker = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(socialWindowScrim)
            .notFocusable()
            .clickable(blocker, null) { close() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler consumes taps on the card, so they never reach the scrim behind
        // it and the switcher only closes from clicks outside the card.
        val cardBlocker = remember { MutableInteractionSource() }
        Row(
            Modifier.shellModalSize().panel(CARD_RADIUS).notFocusable().clickable(cardBlocker, null) {},
            verticalAlignment = Alignment.Top,
        ) {
            // When hidden, the preview and divider are dropped and the weighted column fills the
            // card.
            if (!PolyPlusMainMenuConfig.hideMainMenuAltManager) {
                // Restart the preview when the active account changes.
                val active = actions.accounts?.firstOrNull { it.active }?.id
                // With null accounts or no active entry, the key is null and the preview still
                // renders.
                key(active) {
                    PlayerPreview(
                        Modifier.fillMaxWidth(0.38f).widthIn(max = PREVIEW_MAX_WIDTH).fillMaxHeight(),
                        PlayerPreviewSource.LocalLive,
                        scale = 0.35f,
                        rotationDegrees = 202.9f,
                        showGlow = true,
                    )
                }
                Divider(vertical = true)
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
                Announce("Accounts")
                // The Home page gets no back action; every other page can step back.
                PanelHeader(state.page.title, close, if (state.page == AccountsPage.Home) null else state::back)
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    AccountsPanelContent(state)
                }
            }
        }
    }
}
