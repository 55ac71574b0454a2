// Stand-in for OneConfig's theme variant provider (the maker's library, not served): its content
// is drawn in the dark or the light variant of the built-in theme. This stand-in's themes are all
// saturated, so isSaturated changes nothing.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ProvideThemeVariant(isDark: Boolean, isSaturated: Boolean, content: @Composable () -> Unit) =
    OneConfigTheme.Provide(if (isDark) OneConfigTheme.POLYFROSTED_DARK else OneConfigTheme.POLYFROSTED_LIGHT, content)
