/*
 * Shows the player's own presence status and lets them change it. Both pickers read the current
 * status from PlayerStatusRepository as Compose state and write a choice back through its set, so
 * labels, the dot and the highlighted option recompose when that state changes. Only Online and
 * Offline are offered, and any status other than Offline displays as online. The compact picker
 * keeps a local open flag that drives both a popup menu and an animated chevron, while the wide
 * picker hands its menu to SocialDropdown.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.social.PlayerStatusRepository

/**
 * The choices offered by both pickers, in the order they appear in the menus.
 */
private val SELECTABLE_STATUSES = listOf(PlayerStatus.Online, PlayerStatus.Offline)

/**
 * Every status except Offline, including any not in SELECTABLE_STATUSES, maps to "Online", so the
 * label never shows a third state.
 */
internal fun selfStatusLabel(status: PlayerStatus): String = when (status) {
    PlayerStatus.Offline -> "Appear offline"
    else -> "Online"
}

/**
 * Filled presence indicator: [socialSuccessColor] when the player should read as
 * online, [mutedText] when they appear offline. The optional [ring] draws a thin
 * border in [ring].
 */
@Composable
internal fun PresenceDot(online: Boolean, size: Dp, modifier: Modifier = Modifier, ring: Color? = null) {
    val c = OneConfigTheme.current
    val dot = modifier
        .size(size)
        .clip(c.circleShape)
        .background(if (online) socialSuccessColor else mutedText)
    // The ring is chained after the clip and fill, so its 2 dp border is drawn on the circle's
    // edge without changing the dot's size.
    Box(if (ring != null) dot.border(2.dp, ring, c.circleShape) else dot)
}

/**
 * Compact self-status picker: a label with a chevron that opens the available
 * presence choices in a popup.
 *
 * The optional [extra] scope is injected inside the popup's [MenuSurface] as additional
 * items. The lambda receives a [close] callback so it can dismiss the popup.
 */
@Composable
internal fun CompactStatusPicker(extra: @Composable ColumnScope.(close: () -> Unit) -> Unit = {}) {
    val status by PlayerStatusRepository.status.collectAsState()
    var statusMenuOpen by remember { mutableStateOf(false) }
    // The chevron sits at 180 degrees while closed and animates to 0 when opened, turning on every
    // toggle.
    val chevronAngle by animateFloatAsState(if (statusMenuOpen) 0f else CLOSED_CHEVRON_ANGLE)
    // IntOffset takes pixels, so the dp offset is converted with the current density; at density
    // 2, 22 dp becomes 44 px.
    val statusMenuOffsetPx = with(LocalDensity.current) { STATUS_MENU_OFFSET.roundToPx() }
    // Both lambdas are remembered so recompositions reuse the same instances; they only flip or
    // clear the local open flag.
    val closeStatusMenu = remember { { statusMenuOpen = false } }
    val toggleStatusMenu = remember {{ statusMenuOpen = !statusMenuOpen }}
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.clickableWithSound(toggleStatusMenu),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SocialText(
                text = selfStatusLabel(status),
                fontSize = 12.sp,
                color = mutedText,
                maxLines = 1,
            )
            ThemedIcon(
                assetPath = "assets/polyplus/mainmenu/chevron-up.svg",
                color = mutedText,
                size = 12.dp,
                modifier = Modifier.rotate(chevronAngle),
            )
        }
        // The escape handler and popup exist only while the flag is set, so closing removes both
        // from composition.
        if (statusMenuOpen) {
            EscapeCloses(closeStatusMenu)
            // The popup is anchored at the Box's top start and pushed down by the converted offset
            // so it opens below the label row.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, statusMenuOffsetPx),
                onDismissRequest = closeStatusMenu,
                properties = PopupProperties(focusable = true),
            ) {
                MenuSurface(Modifier.width(STATUS_MENU_WIDTH)) {
                    SELECTABLE_STATUSES.forEach { option ->
                        val onClick = remember(option) {
                            {
                                // The menu closes first, then the choice is written; the label
                                // updates once the repository's status state emits the new value.
                                closeStatusMenu()
                                PlayerStatusRepository.set(option)
                            }
                        }
                        // The boolean comparing option with the collected status lets the item
                        // mark whichever choice is currently active.
                        MenuItem(
                            selfStatusLabel(option),
                            null,
                            null,
                            MenuItemSize.Compact,
                            false,
                            option == status,
                            true,
                            null,
                            Modifier,
                            null,
                            onClick,
                        )
                    }
                    // Caller-supplied items follow the status options and receive the same close
                    // callback, so they can dismiss the popup the same way.
                    extra(closeStatusMenu)
                }
            }
        }
    }
}

/**
 * Wide self-status picker with a presence dot and a labelled status dropdown.
 */
@Composable
fun SelfStatusPicker(modifier: Modifier = Modifier) {
    val status by PlayerStatusRepository.status.collectAsState()
    Row(
        modifier = Modifier.then(modifier),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot reads as online for every status except Offline, matching selfStatusLabel.
        PresenceDot(online = status != PlayerStatus.Offline, size = 10.dp)
        // Remembered function references give SocialDropdown stable callbacks across
        // recompositions.
        val statusLabel = remember { ::selfStatusLabel }
        val onStatusSelect = remember { PlayerStatusRepository::set }
        SocialDropdown(
            label = "Status",
            options = SELECTABLE_STATUSES,
            selected = status,
            labelFor = statusLabel,
            modifier = Modifier.weight(1f),
            onSelect = onStatusSelect,
        )
    }
}

/**
 * Menu sizing and the chevron's closed rotation, shared only by CompactStatusPicker.
 */
private const val CLOSED_CHEVRON_ANGLE = 180f
private val STATUS_MENU_OFFSET = 22.dp
private val STATUS_MENU_WIDTH = 170.dp
