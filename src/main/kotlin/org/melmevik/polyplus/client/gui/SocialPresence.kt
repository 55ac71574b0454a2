/*
 * Renders the player's own presence and lets them change it, in a compact menu form and a full
 * select form. Both pickers collect the status from PlayerStatusRepository's flow and send choices
 * back through its set method, so the shown value changes only when the repository emits the new
 * status. Choices are limited to SELECTABLE_STATUSES, and every visible text comes from
 * selfStatusLabel.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.SelectOpenStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectValueAlignment
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.social.PlayerStatusRepository

/** Statuses offered by the picker. */
private val SELECTABLE_STATUSES = listOf(PlayerStatus.Online, PlayerStatus.Offline)

/** Chevron rotation while the status menu is closed. */
private const val CLOSED_CHEVRON_ANGLE = 180f

/** Width of the status dropdown. */
private val STATUS_MENU_WIDTH = 170.dp

/** Human label for a status shown in self-presence UI. */
fun selfStatusLabel(status: PlayerStatus): String = when (status) {
    // Only Offline gets its own label; any other status, including ones not offered in the
    // pickers, reads as "Online".
    PlayerStatus.Offline -> "Appear offline"
    else -> "Online"
}

/** A presence dot: success when `online`, muted otherwise. */
@Composable
fun PresenceDot(online: Boolean, size: Dp, modifier: Modifier = Modifier, ring: Color? = null) {
    // The theme's circle shape is used both to clip the fill and to outline the ring, so the
    // border follows the round dot.
    val theme = OneConfigTheme.current
    // The ring border is added only when a color is passed; with null the dot has no outline.
    Box(
        modifier
            .size(size)
            .clip(theme.circleShape)
            .background(if (online) socialSuccessColor else theme.mutedText)
            .let { if (ring != null) it.border(2.dp, ring, theme.circleShape) else it },
    )
}

/**
 * A compact "Online ⌃" trigger button (no dot) opening a themed [DropdownMenu] — used where there's
 * no room for the persistent [SelfStatusPicker]. The chevron rotates when the menu opens.
 */
@Composable
fun CompactStatusPicker() {
    // Collected here so the trigger label and the selected menu entry follow the repository even
    // when the status is changed elsewhere.
    val current by PlayerStatusRepository.status.collectAsState()
    var open by remember { mutableStateOf(false) }
    // Animates between 0 and 180 degrees, so the up-pointing chevron turns to point down while the
    // menu is closed.
    val chevronAngle by Motion.animateFloatAsState(if (open) 0f else CLOSED_CHEVRON_ANGLE)
    val mutedColor = OneConfigTheme.current.mutedText
    // Holds both the trigger row and the dropdown, so the menu shares the trigger's parent.
    Box(Modifier) {
        // Clicking flips the open flag, so a second click on the trigger also closes the menu.
        Row(
            Modifier.oneConfigClickable(label = "Status, ${selfStatusLabel(current)}") { open = !open },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kept to one line without wrapping, since this picker is meant for tight spaces.
            Text(selfStatusLabel(current), color = mutedColor, style = OneConfigTheme.current.typography.small, maxLines = 1, softWrap = false)
            ThemedIcon("assets/polyplus/mainmenu/chevron-up.svg", color = mutedColor, size = 12.dp, modifier = Modifier.rotate(chevronAngle))
        }
        // Dismissing, for example by clicking outside the menu, resets the flag that also drives
        // the chevron angle.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.width(STATUS_MENU_WIDTH),
        ) {
            // The menu is closed before the status is set. The selected mark follows the collected
            // value, not the clicked option.
            SELECTABLE_STATUSES.forEach { option ->
                MenuItem(
                    text = selfStatusLabel(option),
                    onClick = {
                        open = false
                        PlayerStatusRepository.set(option)
                    },
                    size = MenuItemSize.Compact,
                    selected = option == current,
                )
            }
        }
    }
}

/**
 * The user's own presence control: a presence dot plus a OneConfig `Select` to set their status
 * ("Appear offline" / "Online"). Reads live from [PlayerStatusRepository].
 */
@Composable
fun SelfStatusPicker(modifier: Modifier = Modifier) {
    val status by PlayerStatusRepository.status.collectAsState()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any status other than Offline shows the success color, matching the "Online" label.
        PresenceDot(status != PlayerStatus.Offline, 10.dp)
        // The select stays bound to the repository: picking an option calls set, and the shown
        // value updates from the collected flow.
        Select(
            value = status,
            options = SELECTABLE_STATUSES,
            onValueChange = PlayerStatusRepository::set,
            modifier = Modifier.weight(1f),
            label = ::selfStatusLabel,
            size = ControlSize.Large,
            contentDescription = "Status",
            contentAlignment = SelectValueAlignment.End,
            openStyle = SelectOpenStyle.Accent,
        )
    }
}
