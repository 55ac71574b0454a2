package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.privacy.PrivacyConsent

@Composable
private fun RightColumn(modifier: Modifier, screen: Screen, onAccounts: () -> Unit) {
    Column(
        modifier = modifier.width(300.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Config never hides the preview; only the entries below it can be hidden.
        MenuPlayerPreview(modifier = Modifier.fillMaxWidth())
        if (!PolyPlusMainMenuConfig.hideMainMenuAltManager) {
            AccountPill(name = playerName(), onClick = onAccounts)
        }
        // Host world and social are shown only when their hide option is off and online-services
        // consent is given. The alt manager and wardrobe entries depend on config alone.
        if (!PolyPlusMainMenuConfig.hideMainMenuHostWorld && PrivacyConsent.allowsOnlineServices()) {
            HostWorldButton(screen = screen)
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuSocial && PrivacyConsent.allowsOnlineServices()) {
            SocialPill(screen, Modifier.fillMaxWidth())
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuCosmetics) {
            WardrobePill(Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ModIntegrationBar(modifier: Modifier, screen: Screen) {
    val buttons = ModIntegrationButtons.available()
    // With no available buttons, no Row is emitted, so the bar takes no space.
    if (buttons.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying remember on button and screen gives MenuIconButton the same click lambda on each
        // recomposition until either key changes.
        buttons.forEach { button ->
            MenuIconButton(
                icon = button.icon,
                label = button.tooltip,
                tooltipPlacement = TooltipPlacement.AboveCenter,
                onClick = remember(button, screen) { { button.onClick(screen) } },
            )
        }
    }
}
