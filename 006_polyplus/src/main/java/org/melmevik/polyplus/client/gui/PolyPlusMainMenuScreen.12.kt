/*
 * Composes the custom title screen: a centred 1240x720 frame, two side columns, window controls, a
 * mod bar and a footer, plus overlays for mod settings, PolyPlus settings and accounts. Local
 * boolean states choose which overlays show, and MenuActions hands their setters to child
 * composables so buttons deep in the tree can open them. Positions come from edgeX and edgeY,
 * which map coordinates on a 1920x1080 design canvas to dp for the current size; the footer and
 * settings overlay get the same mappers. Config flags are read during composition to hide or swap
 * pieces.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlin.ranges.coerceAtLeast
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig

@Composable
fun MainMenu(screen: Screen) {
    var accountsOpen by remember { mutableStateOf(false) }
    var modOpen by remember { mutableStateOf(false) }
    val resetTrigger = remember { mutableStateOf(0) }
    var reflogOpen by remember { mutableStateOf(false) }
    var polyPlusOpen by remember { mutableStateOf(false) }
    // The static panel is set before the flag flips, so the overlay opens on its MAIN panel rather
    // than whatever panel it showed last.
    val openPolyPlusSettings: () -> Unit = {
        modOpen = false
        PolyPlusSettingsOverlay.openPanel = SettingsPanel.MAIN
        polyPlusOpen = true
    }
    val actions = MenuActions(
        setAccountsOpen = { accountsOpen = it },
        setModOpen = { modOpen = it },
        setReflogOpen = { reflogOpen = it },
        openPolyPlusSettings = openPolyPlusSettings,
    )
    // resetTrigger.value is read here, so the holder call is tied to the trigger's current number.
    val stateHolder = rememberStateHolder(screen, resetTrigger.value)
    val state = stateHolder.get()
    // Delegated state: the add and remove callbacks below assign new lists back through it, which
    // recomposes the columns that read it.
    var quickplay by rememberQuickplay()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val pingTick = rememberPingTick()
        // Scale factor against a 1920-wide design, kept between 0.5 and 1; 1440dp wide gives 0.75.
        val unit = (maxWidth.value / 1920f).coerceIn(0.5f, 1f)
        // At 1920dp wide, unit is 1, d is 1920, and edgeX(50f) gives 960 + (50 - 960) = 50dp.
        val edgeX: (Float) -> Dp = { rawX ->
            val d = maxWidth / unit
            val delta = (rawX - 960f) * unit
            d / 2f + delta.dp
        }
        val edgeY: (Float) -> Dp = { rawY ->
            val d = maxHeight / unit
            val delta = (rawY - 540f) * unit
            d / 2f + delta.dp
        }
        val innerHeight = maxHeight.value / unit
        val edgeMinX = 120f
        // The panel's minimum top edge is 48 lower when there are no quickplay entries.
        val edgeMinY = if (quickplay.isNotEmpty()) 420f else 468f

        Box(Modifier.align(Alignment.Center).requiredSize(1240.dp, 720.dp)) {
            CenterColumn(Modifier.align(Alignment.BottomCenter).padding(bottom = 137.dp), actions)
        }
        // Side columns line up with the top of the centred 1240x720 frame
        val sideTop = ((innerHeight - 720f) / 2f + 137f).coerceAtLeast(0f).dp
        // Swapping only exchanges the alignments; both columns keep the same padding.
        val swapped = PolyPlusMainMenuConfig.swapMainMenuSideColumns
        val quickplaySide = if (swapped) Alignment.TopEnd else Alignment.TopStart
        val previewSide = if (swapped) Alignment.TopStart else Alignment.TopEnd
        Column(
            Modifier.align(quickplaySide).padding(start = edgeX(50f), top = sideTop, end = edgeX(50f)),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            FeaturedServerCard(Modifier, pingTick, actions)
            // The featured card stays visible even when quickplay is hidden.
            if (!PolyPlusMainMenuConfig.hideMainMenuQuickplay) {
                LeftColumn(Modifier, quickplay, pingTick, actions)
            }
        }
        RightColumn(
            Modifier.align(previewSide).padding(start = edgeX(50f), top = sideTop, end = edgeX(50f)),
            screen,
            remember { { accountsOpen = true } },
        )
        WindowControls(
            Modifier.align(Alignment.TopEnd).padding(horizontal = edgeX(16f), vertical = edgeY(16f)),
            actions,
        )
        if (!PolyPlusMainMenuConfig.hideMainMenuModButtons) {
            ModIntegrationBar(Modifier.align(Alignment.BottomCenter).padding(bottom = edgeY(18f)), screen)
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuFooter) {
            Footer(Modifier.fillMaxSize(), screen, edgeX, edgeY)
        }

        if (modOpen) {
            // The panel is scaled down from the layout unit and clamped to 0.4..0.95.
            val dpScale = (unit * 0.8f * QUICKPLAY_PANEL_SCALE).coerceIn(0.4f, 0.95f)
            // Pulls a design-canvas coordinate toward edgeMinX by dpScale; raw 960 with dpScale
            // 0.8 gives 120 + (0 - 120) * 0.8 = 24.
            val panelEdgeX: (Float) -> Float = { raw ->
                edgeMinX + ((raw - 960f) - edgeMinX) * dpScale
            }
            val panelEdgeY: (Float) -> Float = { raw ->
                edgeMinY + ((raw - 540f) - edgeMinY) * dpScale
            }
            // The full-size Box inside the popup gives the panel the whole menu area to lay out
            // in.
            Popup(alignment = Alignment.TopStart) {
                Box(Modifier.size(maxWidth, maxHeight)) {
                    PolyPlusModSettingsPanel(
                        maxWidth = maxWidth,
                        maxHeight = maxHeight,
                        dpScale = dpScale,
                        edgeX = panelEdgeX,
                        edgeY = panelEdgeY,
                        innerHeight = innerHeight,
                        quickplay = quickplay,
                        onBack = { modOpen = false },
                        onOpenSettings = { modId ->
                            when (modId) {
                                PolyPlusOverlay.PolyPlusModId -> { modOpen = false; PolyPlusSettingsOverlay.openPanel = SettingsPanel.MAIN; polyPlusOpen = true }
                                PolyPlusOverlay.LavaModId -> { modOpen = false; PolyPlusSettingsOverlay.openPanel = SettingsPanel.PERF_THEME; polyPlusOpen = true }
                                // This case opens tab 5 in the state holder's sidebar instead of
                                // the PolyPlus overlay.
                                PolyPlusOverlay.SkyClientModId -> { modOpen = false; state.setActiveTab(5); state.setSidebarVisible(true) }
                            }
                        },
                        onAddServer = { addr -> quickplay = appendQuickplayServer(quickplay, addr) },
                        onRemoveServer = { entry -> quickplay = removeQuickplayServer(quickplay, entry) }
                    )
                }
            }
        }
        // Declared after the side content, so the overlay draws above it in the Box.
        if (polyPlusOpen) {
            PolyPlusSettingsOpenEffect()
            PolyPlusSettingsOverlay(edgeX = edgeX, edgeY = edgeY) { polyPlusOpen = false }
        }
        // This effect gets the flag on every composition, closed as well as open, so it can react
        // to both transitions.
        AccountsModalOpenEffect(open = accountsOpen)
        if (accountsOpen) {
            AccountManagerOverlay(state = state, onClose = { accountsOpen = false })
        }
    }
}
