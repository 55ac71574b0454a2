package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import org.melmevik.oneconfig.api.ui.v1.components.ProvideThemeVariant
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Overrides the theme for lobby panels so they're always dark and saturated,
 * even when the user has OneConfig on **light mode**. The user's own light/dark
 * choice is recorded in [LocalUserLight] so nested regions can restore it.
 */
private val LocalUserLight: ProvidableCompositionLocal<Boolean?> = compositionLocalOf<Boolean?> { null }

/**
 * A nested LobbyDarkChrome reads the already forced dark theme, so its inner capture records dark
 * rather than the user's choice.
 */
@Composable
fun LobbyDarkChrome(content: @Composable () -> Unit) {
    // Snapshot the user's theme BEFORE forcing anything.
    val userLight = OneConfigTheme.current.isLight
    // The value is read above, outside the forced variant, so LobbyUserTheme below restores the
    // user's theme, not the forced one.
    CompositionLocalProvider(LocalUserLight provides userLight) {
        ProvideThemeVariant(isDark = true, isSaturated = true, content)
    }
}

/**
 * The OPPOSITE of [LobbyDarkChrome]: paints this region with the user's native
 * theme (light or dark, as they configured OneConfig). A no-op unless an ancestor
 * has already captured the user's theme via [LobbyDarkChrome].
 */
@Composable
fun LobbyUserTheme(content: @Composable () -> Unit) {
    val userLight = LocalUserLight.current
    // Null means no LobbyDarkChrome ancestor, so the inherited theme is kept.
    if (userLight == null) {
        content()
    } else {
        // Undo the forced chrome: back to the user's dark/light choice.
        ProvideThemeVariant(isDark = !userLight, isSaturated = true, content)
    }
}
