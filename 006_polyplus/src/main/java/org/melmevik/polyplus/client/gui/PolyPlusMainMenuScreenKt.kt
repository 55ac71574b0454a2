package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.CompositionLocalProvider

/**
 * The footer band - logo and platform label bottom-left, copyright bottom-right.
 */
@Composable
private fun Footer(modifier: Modifier, screen: Screen, edgeX: (Float) -> Dp, edgeY: (Float) -> Dp) {
    Box(modifier) {
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(start = edgeX(24f), bottom = edgeY(18f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("assets/polyplus/mainmenu/footer-logo.svg", OneConfigTheme.current.onMedia, Modifier.size(25.dp))
            FooterBrandText("${platformLabel()}   Gala V2", color = OneConfigTheme.current.onMedia.copy(alpha = 0.7f))
        }
        // Uses the same 24/18 edge insets and 0.7 alpha as the left row, so both corners line up.
        CopyrightText(
            screen,
            fontSize = 13.sp,
            color = OneConfigTheme.current.onMedia.copy(alpha = 0.7f),
            align = TextAlign.Center,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = edgeX(24f), bottom = edgeY(18f)),
        )
    }
}

@Composable
private fun DropdownPill(
    label: String,
    leadingIcon: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // The chevron turns half a turn when expanded, so it points the opposite way while the menu is
    // open and animates back on close.
    val chevronAngle by Motion.animateFloatAsState(if (expanded) 180f else 0f, label = "chevron")
    // Its interactionSource is handed to the pill below, so hover.hovered follows the pointer over
    // the whole pill, not just the chevron.
    val hover = rememberHoverState()
    val ink = ButtonDefaults.contentColor(ControlStyle.Secondary)
    // The chevron is muted at rest and takes the full button ink only while the pill is hovered,
    // fading between the two with menuFade().
    val chevronTint by androidx.compose.animation.animateColorAsState(
        if (hover.hovered) ink else menuMutedIcon,
        menuFade(),
    )
    EdgePinnedPill(
        label,
        onClick,
        hover.interactionSource,
        leadingIcon = { dropdownPillLeadingIcon(leadingIcon, ink) },
        trailing = { dropdownPillChevron(chevronTint, chevronAngle) },
    )
}

// Scaled layout of the main menu: the box measures its constraints, derives a safe scale
// and inner size, and places the content and the accounts dialog.
@Composable
private fun mainMenuContent(
    guiScale: Int,
    screen: Screen,
    actions: MenuActions,
    pingTick: Int,
    quickplay: List<QuickplayEntry>,
    accountsOpen: MutableState<Boolean>,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Fit the 1240x720 design into the available space.
        val wScaleFactor = maxWidth.value / 1240f
        val hScaleFactor = maxHeight.value / 720f
        // The smaller axis ratio wins so the whole design stays visible; a 1920x720 dp window
        // gives min(1.548, 1.0) = 1.0.
        val containFit = minOf(wScaleFactor, hScaleFactor)
        // guiScale 4 gives 4 / 2 * 0.88 = 1.76.
        val baseSize = guiScale / 2f * 0.88f
        val scale = MenuScale.scale(containFit, baseSize)

        // The menu lays out in fixed dp sized to this window, and visually scales via a
        // lowered Density. Translate design positions to INNER-sized dp (window ÷ safeScale)
        // so that, once scaled, the layout fills the window.
        val safeScale = usableScale(scale)
        // Dividing by safeScale means 620 dp laid out at scale 2 covers a 1240 dp window.
        val innerW = maxWidth.value / safeScale
        val innerH = maxHeight.value / safeScale
        // Keyed on both inputs so the lambda is rebuilt whenever the scale or inner size changes
        // and never keeps old values.
        val edgeX: (Float) -> Dp = remember(safeScale, innerW) { { dp -> scaleEdgeX(safeScale, innerW, dp) } }
        val edgeY: (Float) -> Dp = remember(safeScale, innerH) { { dp -> scaleEdgeY(safeScale, innerH, dp) } }

        // User UI scale is applied through the Density.
        // Lay out at inner-sized dp, then scale visually via the lowered density.
        CompositionLocalProvider(LocalDensity provides scaledDensity(scale)) {
            boxContentLayer(
                innerHeight = innerH,
                edgeX = edgeX,
                screen = screen,
                edgeY = edgeY,
                actions = actions,
                pingTick = pingTick,
                quickplay = quickplay,
                accountsOpen = accountsOpen,
            )
        }
    }

    // Outside the density provider, so the dialog does not take the menu's scale.
    if (accountsOpen.value) {
        AccountsDialog(onClose = { accountsOpen.value = false })
    }
}
