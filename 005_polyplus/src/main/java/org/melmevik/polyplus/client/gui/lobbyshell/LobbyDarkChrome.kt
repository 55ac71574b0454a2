/*
 * Keeps the lobby chrome on the dark variant while recording the user's own light setting in a
 * composition local, so nested content can get the user's theme back; the null default marks
 * content rendered outside the dark chrome.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import org.melmevik.design.ui.components.ProvideThemeVariant
import org.melmevik.design.ui.theme.PolyTheme

/**
 * The lobby renders its chrome on the dark palette regardless of the user's light/dark theme.
 * The user's own variant is captured here before the override so [LobbyUserTheme] can hand it back.
 */
private val LocalUserLight = compositionLocalOf<Boolean?> { null }

@Composable
fun LobbyDarkChrome(content: @Composable () -> Unit) {
    // Read outside ProvideThemeVariant, so it reflects the theme in effect before the dark
    // override.
    val userLight = PolyTheme.current.isLight
    CompositionLocalProvider(LocalUserLight provides userLight) {
        ProvideThemeVariant(isDark = true, overlay = true, content = content)
    }
}

/** Re-applies the user's own theme under [LobbyDarkChrome]; outside it, [content] runs unchanged. */
@Composable
fun LobbyUserTheme(content: @Composable () -> Unit) {
    val light = LocalUserLight.current
    // Captured light true gives isDark false, restoring the user's light theme.
    if (light == null) content() else ProvideThemeVariant(isDark = !light, overlay = true, content = content)
}
