package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import net.minecraft.client.gui.screens.Screen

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
