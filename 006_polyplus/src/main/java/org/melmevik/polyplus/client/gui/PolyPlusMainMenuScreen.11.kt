package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.min
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.featured.FeaturedServersSnapshot

@Composable
private fun NotificationBell() {
    // The state survives recomposition, and the popover starts closed.
    val expanded = remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/bell-01.svg",
            label = "Notifications",
            tooltip = if (notificationBellExpanded(expanded)) null else "Notifications",
            onClick = {
                setNotificationBellExpanded(expanded, !notificationBellExpanded(expanded))
            },
        )

        if (notificationBellExpanded(expanded)) {
            // This is composed only while the popover is open, so Escape has no effect once it is
            // closed.
            EscapeCloses(onEscape = { setNotificationBellExpanded(expanded, false) })

            val popupPositionProvider = rememberAnchoredPosition(
                placement = Placement.BelowEnd,
                offset = 12.dp,
            )
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { setNotificationBellExpanded(expanded, false) },
                properties = PopupProperties(focusable = true),
            ) {
                NotificationPopover()
            }
        }
    }
}

private fun mainMenuAccountsOpen(accountsOpen: MutableState<Boolean>): Boolean = accountsOpen.value

private fun setMainMenuAccountsOpen(accountsOpen: MutableState<Boolean>, value: Boolean) {
    accountsOpen.value = value
}

private fun mainMenuRootSize(rootSize: MutableState<Size>): Size = rootSize.value

private fun setMainMenuRootSize(rootSize: MutableState<Size>, value: Size) {
    rootSize.value = value
}

private fun onMainMenuSizeChanged(rootSize: MutableState<Size>, size: IntSize) {
    // The raw pixel size is stored as floats with no density conversion.
    setMainMenuRootSize(rootSize, Size(size.width.toFloat(), size.height.toFloat()))
}

// Shrinks a design offset by the scale, or centres it in the space beyond a 1240 wide layout; never negative.
private fun mainMenuWidthDp(dp: Float, safeScale: Float, innerWidth: Float): Dp {
    // Picks the smaller of the scaled offset and the centring offset, then clamps at zero. For
    // dp=40, safeScale=2 and innerWidth=1400 this is min(20, 120), giving 20dp. With safeScale=1
    // and innerWidth=1000 it is min(40, -80), which is clamped to 0dp.
    return min(dp / safeScale, dp + (innerWidth - 1240.0f) / 2.0f).coerceAtLeast(0.0f).dp
}

// Same as mainMenuWidthDp, against a 720 high layout.
private fun mainMenuHeightDp(dp: Float, safeScale: Float, innerHeight: Float): Dp {
    return min(dp / safeScale, dp + (innerHeight - 720.0f) / 2.0f).coerceAtLeast(0.0f).dp
}

private fun leftColumnExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setLeftColumnExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun featuredServerCardSnapshot(snapshot: State<FeaturedServersSnapshot>): FeaturedServersSnapshot =
    snapshot.value

private fun dropdownPillChevronAngle(chevronAngle: State<Float>): Float = chevronAngle.value

private fun dropdownPillChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun serverRowChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun accountPillChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun menuIconButtonHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun menuIconButtonDangerTint(dangerTint: State<Color>): Color = dangerTint.value

private fun notificationBellExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setNotificationBellExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}
