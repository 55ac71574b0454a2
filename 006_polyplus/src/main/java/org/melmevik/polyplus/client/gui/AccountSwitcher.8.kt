package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn

@Composable
private fun Spinner(color: Color, size: Dp = 16.dp) {
    // One full turn every 800 ms, repeated forever.
    val angle by Motion.animateInfiniteFloat(
        0f,
        360f,
        infiniteRepeatable(tween(800, easing = LinearEasing)),
    )
    LobbyIcon(name = "loading-02", tint = color, size = size, modifier = Modifier.rotate(angle))
}

@Composable
private fun RowIcon(icon: String, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    // The icon name maps to assets/polyplus/mainmenu/<icon>.svg. The 16 dp glyph in a 28 dp button
    // leaves 6 dp on each side.
    IconButton(
        svgAsset = "assets/polyplus/mainmenu/$icon.svg",
        contentDesc = label,
        onClick = onClick,
        enabled = enabled,
        tint = tint,
        buttonSize = 28.dp,
        svgSize = 16.dp,
    )
}

private fun copyToClipboard(text: String) {
    // Any exception from setting the clipboard is discarded, so copying is best-effort and never
    // propagates to the caller.
    runCatching { Minecraft.getInstance().keyboardHandler.setClipboard(text) }
}

@Composable
private fun accountsPanelPage(state: AccountsPanelState, page: AccountsPage) = when (page) {
    AccountsPage.Home -> AccountsHome(state)
    AccountsPage.AddMicrosoft -> MicrosoftPage(state)
    AccountsPage.AddOffline -> OfflinePage(state)
    // Back leaves this step through state.back(). Proceed goes to state.consentAction.
    AccountsPage.OnlineServices -> PanelPageColumn {
        ConsentStep(
            body = "Linking Discord needs online services.",
            modifier = Modifier.fillMaxWidth(),
            onBack = { state.back() },
            onProceed = state::consentAction,
        )
    }
}
