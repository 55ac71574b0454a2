package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.class_8647
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.LoadState
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame

@Composable
private fun ColumnScope.StateBlock(
    title: String,
    text: String? = null,
    icon: String = "assets/polyplus/mainmenu/minecraft-block.svg",
    loading: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    // weight(1f) makes the card fill the column's remaining height, so the message sits centred in
    // the free space.
    Box(
        Modifier.fillMaxWidth().weight(1f).cardFrame(false, false).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is hidden while the loading indicator is shown
        EmptyState(
            title = title,
            icon = icon.takeIf { !loading },
            body = text,
            loadState = if (loading) LoadState.Loading else LoadState.Idle,
            action = action,
        )
    }
}

@Composable
private fun ColumnScope.Unavailable(screen: RealmsShellScreen, result: class_8647.class_8648) {
    // Each listed reason gets its own message; every other reason falls through to the generic
    // connection error below.
    when (result.comp_1593()) {
        class_8647.class_8649.VERSION_UNSUPPORTED ->
            StateBlock(
                "Realms doesn't support this version",
                "Realms only works on the latest release of Minecraft.",
                action = { screen.gotoTab(RealmsShellScreen.TAB_MULTIPLAYER) },
            )
        class_8647.class_8649.NO_PARENTAL_CONSENT ->
            StateBlock(
                "A parent needs to allow Realms",
                "This account needs permission from a parent or guardian before it can use Realms.",
                action = { screen.gotoTab(RealmsShellScreen.TAB_MULTIPLAYER) },
            )
        // No action button here; the text asks the player to sign in again first.
        class_8647.class_8649.INVALID_SESSION ->
            StateBlock(
                "Realms couldn't verify your account",
                "Sign in again, then reopen Realms.",
            )
        else -> {
            // If any step of this chain is null, the generic connection hint is shown instead.
            val detail = result.comp_1594()?.field_36320?.method_52657()?.string
                ?: "Check your connection and try again."
            // Unlike the other states, the action reopens the Realms tab with refresh = true
            // rather than switching to multiplayer.
            StateBlock(
                title = "Couldn't reach Realms",
                text = detail,
                icon = "assets/polyplus/mainmenu/globe-01.svg",
                action = { screen.gotoTab(RealmsShellScreen.TAB_REALMS_EMBLIGHT, refresh = true) },
            )
        }
    }
}
