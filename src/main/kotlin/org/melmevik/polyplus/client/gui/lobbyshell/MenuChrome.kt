package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TabActivation
import org.melmevik.oneconfig.api.ui.v1.components.TabBadgePlacement
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.ModIntegrationButton
import org.melmevik.polyplus.client.gui.ModIntegrationButtons
import org.melmevik.polyplus.client.gui.Outfit
import org.melmevik.polyplus.client.lobby.StartupOverlay

// Nav underline metrics, shared by the tab row and the painted underline.
private val NAV_UNDERLINE_WIDTH: Dp = 27.dp
private val NAV_UNDERLINE_HEIGHT: Dp = 2.dp

/**
 * The "GALA CLIENT" wordmark: the logo mark beside the name, each in its own box so callers can
 * style them through [mark] and [word].
 */
@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    mark: Modifier = Modifier,
    word: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = mark) { LobbyIcon("logo", size = 28.dp) }
        Box(modifier = word) {
            Text(
                text = "GALA CLIENT",
                style = OneConfigTheme.current.typography.body.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    letterSpacing = 2.5.sp,
                ),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/**
 * The shared top navigation: OneConfig's [TabRow] in the underline style, at large size.
 */
@Composable
fun <T> NavTabRow(
    tabs: List<TabItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    TabRow(
        tabs = tabs,
        selected = selected,
        onSelect = onSelect,
        modifier = modifier,
        style = TabStyle.Underline,
        size = ControlSize.Large,
        fillMaxWidth = false,
        scrollable = false,
        underlineWidth = NAV_UNDERLINE_WIDTH,
        badgePlacement = TabBadgePlacement.Corner,
        activation = TabActivation.Manual,
        underlineHeight = NAV_UNDERLINE_HEIGHT,
    )
}

/**
 * Badge text for a nav tab: an empty badge (a dot) when [unread], else none.
 */
fun navTabBadge(unread: Boolean): String? = if (unread) "" else null

/**
 * Accessibility label for the Social tab's dot, describing unread messages and/or invites, or
 * null when there are neither.
 */
fun socialDotLabel(unread: Boolean, invites: Boolean = false): String? = when {
    unread && invites -> "Unread messages and invites"
    unread -> "Unread messages"
    invites -> "New invites"
    else -> null
}

/** The nav underline's box in root coordinates: centered horizontally on the tab, flush with its bottom edge. */
internal fun navUnderline(coordinates: LayoutCoordinates, density: Density): StartupOverlay.Box {
    val bounds = coordinates.boundsInRoot()
    val width = with(density) { NAV_UNDERLINE_WIDTH.toPx() }
    val height = with(density) { NAV_UNDERLINE_HEIGHT.toPx() }
    return StartupOverlay.Box(
        x = bounds.center.x - width / 2f,
        y = bounds.bottom - height,
        w = width,
        h = height,
    )
}

/**
 * The available mod-menu integration paired with its decoded logo, or null when there is none or
 * the main menu's mod buttons are hidden.
 */
@Composable
internal fun rememberModMenu(): Pair<ModIntegrationButton, ImageBitmap?>? {
    val mod = if (PolyPlusMainMenuConfig.hideMainMenuModButtons) null else ModIntegrationButtons.availableModMenu()
    val logo = remember(mod) { mod?.let { decodeModLogo(it.logo) } }
    return mod?.let { it to logo }
}
