package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.internal.ui.themes.ReduceTransparency
import org.melmevik.oneconfig.internal.ui.themes.UITheme
import org.melmevik.oneconfig.internal.ui.themes.localTheme
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.familyVariant
import org.melmevik.polyplus.client.gui.isLightTheme
import org.melmevik.polyplus.client.gui.localShapeTheme

// a light theme is swapped for its dark counterpart; dark themes are returned as they are
private fun getDarkVariant(darkVariant: OneConfigUITheme): OneConfigUITheme =
    if (darkVariant.isLightTheme()) {
        // a known family mirrors to its own dark sibling
        darkVariant.familyVariant(false)
        // otherwise fall back to the UI style's dark theme
            ?: OnboardingFeatures.uiStyleTheme(OnboardingFeatures.uiStyleOf(darkVariant), false)
    } else {
        darkVariant
    }

// the theme the user had before the lobby provided its dark chrome
private val LocalUserTheme: ProvidableCompositionLocal<UITheme?> = compositionLocalOf<UITheme?> { null }

// provides the user's own theme again to content inside the dark chrome
@Composable
fun LobbyUserTheme(content: @Composable () -> Unit) {
    // Outside LobbyDarkChrome nothing is provided, so the current theme is kept.
    val user = LocalUserTheme.current ?: localTheme.current
    CompositionLocalProvider(localTheme provides user, content = content)
}

/**
 * Gives content the dark version of the active theme, while shapes and LobbyUserTheme still use
 * the user's theme.
 */
@Composable
fun LobbyDarkChrome(content: @Composable () -> Unit) {
    val user = localTheme.current
    // A theme set on OneConfigTheme takes precedence over the local one.
    val active: OneConfigUITheme = OneConfigTheme.active ?: user
    val darkVariant = getDarkVariant(active)
    // Only a UITheme can be copied and reshaped; any other dark variant leaves the user's theme in
    // place.
    val sibling = darkVariant as? UITheme
    val opaque = ReduceTransparency.enabled
    // The keys cover everything shownLike reads: the user's accent text color and the transparency
    // setting.
    val frame = remember(sibling, active, user.accentTextColor, opaque) {
        // A theme that is already dark comes back from getDarkVariant as the same instance, so no
        // frame is built and the user's theme stays.
        if (sibling == null || sibling === active) null else sibling.shownLike(user, opaque)
    }
    CompositionLocalProvider(
        LocalUserTheme provides user,
        localShapeTheme provides user,
        localTheme provides (frame ?: user),
        content = content,
    )
}

// with reduced transparency the page goes fully opaque and the surfaces are composited onto it;
// the accent text color is taken from the user's theme
private fun UITheme.shownLike(user: UITheme, opaque: Boolean): UITheme = run {
    val page = (if (opaque) pageBackground.copy(alpha = 1f) else pageBackground)
    // Compositing onto the opaque page makes each surface opaque too, e.g. a surface at alpha 0.5
    // comes out at alpha 1.
    fun surface(color: Color): Color = if (opaque) color.compositeOver(page) else color
    copy(
        pageBackground = page,
        sidebarBackground = surface(sidebarBackground),
        chipBackground = surface(chipBackground),
        modCardBackground = surface(modCardBackground),
        componentBackground = surface(componentBackground),
        popupBackground = surface(popupBackground),
        accentTextColor = user.accentTextColor,
    ).withControlTrackColor(controlTrackColor)
}
