/*
 * Holds two stored composable lambdas: the first shows NotificationsCenterPanel, and the second
 * calls LobbyUserTheme with the first as its content.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

object ComposableSingletonsLobbyChromeKt {
    internal val lambda_432818021: @Composable () -> Unit = {
        NotificationsCenterPanel()
    }

    internal val lambda_44989958: @Composable (() -> Unit) -> Unit = {
        LobbyUserTheme(lambda_432818021)
    }
}
