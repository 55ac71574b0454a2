/*
 * Stores composable lambdas that draw the notifications center panel, either alone or inside
 * LobbyUserTheme.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

internal object ComposableSingletonsLobbyChrome {
    internal val `lambda$_432818021`: @Composable () -> Unit = {
        NotificationsCenterPanel()
    }

    /**
     * Its content argument goes unused, because the theme always wraps the panel lambda.
     */
    internal val `lambda$44989958`: @Composable (() -> Unit) -> Unit = {
        LobbyUserTheme(`lambda$_432818021`)
    }
}
