package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ModIntegrationButton
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.compat.LinkedModMenus

/**
 * Fixed height of every card row. Content is centred vertically inside it, with 10dp padding on
 * each side and 8dp between items.
 */
private val CARD_ROW = 56.dp

/**
 * The "Mods" entry of the more panel: closes the panel, then runs the integration button's
 * action. The mod menu's logo, when there is one, is drawn in the primary text color.
 */
@Composable
private fun ModsMenuItem(
    close: () -> Unit,
    button: ModIntegrationButton,
    screen: OneClientPauseScreen,
    logo: ImageBitmap?,
) = MenuItem(
    text = "Mods",
    onClick = remember(close, button, screen) {
        {
            // The panel is closed before the button's action runs, so the action never starts
            // while the panel is still open.
            close()
            button.onClick(screen)
        }
    },
    icon = button.icon,
    size = MenuItemSize.Regular,
    info = button.tooltip,
    logo = logo?.let { { ModMenuLogo(it, socialTextPrimary) } },
)

/** A linked mod menu entry of the more panel. */
@Composable
private fun LinkedPauseItem(entry: LinkedModMenus.Entry, close: () -> Unit) = LinkedEntry(entry, close)

/** A pause entry of the more panel. */
@Composable
private fun PausePanelItem(entry: PauseEntry, close: () -> Unit) = MoreEntry(entry, close)


/**
 * The vanilla pause menu entry, hinting at how many elements were left uncaptured.
 */
@Composable
private fun VanillaMenuItem(screen: OneClientPauseScreen) = MenuItem(
    text = "Vanilla pause menu",
    onClick = remember(screen) { screen::openVanillaMenu },
    icon = "dots-grid",
    size = MenuItemSize.Regular,
    info = uncapturedHint(screen.capture.uncaptured),
)


/** Glass backdrop applied to the more panel's surface. */
@Composable
private fun moreSurfaceGlass(modifier: Modifier): Modifier = modifier.pauseGlass()


/** The framed, optionally clickable row a card row lays its content out in. */
@Composable
private fun CardRowBody(
    modifier: Modifier,
    lit: Boolean,
    interaction: MutableInteractionSource,
    onClick: (() -> Unit)?,
    clickLabel: String,
    content: @Composable RowScope.(Boolean) -> Unit,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .height(CARD_ROW)
        .rowFrame(false, lit, OneConfigTheme.shape(10.dp))
        .hoverable(interactionSource = interaction)
        .then(
            if (onClick != null) {
                // Reuses the hover interaction source, so the row's hover and press states come
                // from one source that the frame and content both see.
                Modifier.oneConfigClickable(
                    label = clickLabel,
                    onClick = onClick,
                    interactionSource = interaction,
                )
            } else {
                // With no click handler the row stays hoverable but not clickable, and the empty
                // Modifier leaves the chain unchanged.
                Modifier
            },
        )
        .padding(horizontal = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = { content(lit) },
)
