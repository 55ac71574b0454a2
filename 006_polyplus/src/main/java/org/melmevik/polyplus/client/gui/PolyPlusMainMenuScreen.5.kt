package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
private fun WindowControls(modifier: Modifier, actions: MenuActions) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/logo.svg",
            label = "Switch to the lobby",
            onClick = MainMenuReplacement::switchToLobby,
        )
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/minecraft-block.svg",
            label = "Switch to vanilla main menu",
            onClick = MainMenuReplacement::switchToVanilla,
        )
        ThemeToggleButton()
        NotificationBell()
        // On macOS the fullscreen button is left out, so actions.fullscreen is never invoked
        // there.
        if (!ClientPlatform.isMac()) {
            MenuIconButton(
                icon = "maximise",
                label = "Toggle fullscreen",
                onClick = actions.fullscreen,
            )
        }
        // Quit is always the last button and the only one marked as danger.
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/x-close.svg",
            label = "Quit game",
            danger = true,
            onClick = actions.quit,
        )
    }
}

@Composable
private fun ThemeToggleButton() {
    // When themeToggle() returns null, no theme button is drawn and the row simply closes the gap.
    val toggle = themeToggle() ?: return
    MenuIconButton(
        icon = toggle.icon,
        label = toggle.label,
        onClick = toggle.toggle,
    )
}
