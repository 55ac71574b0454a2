package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.toSize
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.polyplus.client.gui.lobbyshell.LocalGlassRegistry
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize

private const val BASE_WIDTH = 1240f
private const val QUICKPLAY_MAX = 3
private const val QUIT_COOLDOWN_MILLIS = 500L
private const val WORDMARK_SHADOW_ALPHA = 0.2f
private const val FOOTER_MUTED_ALPHA = 0.7f
private const val BASE_HEIGHT = 720f
private const val FULL_SIDE_COLUMN_HEIGHT = 446f
private const val COLUMN_INSET = 137f

/**
 * Read on each call, so a changed window scale shows up without caching.
 */
fun mcGuiScale(): Int = Minecraft.getInstance().window.guiScale

@Composable
private fun MainMenu(
    screen: Screen,
    guiScale: Int,
    actions: MenuActions,
    quickplay: List<QuickplayEntry>,
    pingTick: Int,
) {
    // Held here rather than in MenuContent; changes come back only through onAccountsOpenChange.
    var accountsOpen by remember { mutableStateOf(false) }
    // Remembered so the backdrop and everything reading LocalGlassRegistry share one MenuGlass
    // across recompositions.
    val glass = remember { MenuGlass() }
    // Starts at zero until the first layout pass, so content reading LocalRootSize sees Size.Zero
    // on its first composition.
    var rootSize by remember { mutableStateOf(Size.Zero) }
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { rootSize = it.toSize() }
            .trackScreenFocus()
            .wrapTabFocus()
    ) {
        // The panorama paints its own backdrop; otherwise draw the glass one.
        if (!MenuPanorama.panoramaBackdrop()) {
            // Box draws children in order, so the backdrop comes before the content to stay
            // beneath it.
            MenuBackdrop(Modifier.fillMaxSize(), glass)
        }
        CompositionLocalProvider(
            LocalGlassRegistry provides glass,
            LocalRootSize provides rootSize,
        ) {
            MenuContent(
                screen = screen,
                guiScale = guiScale,
                actions = actions,
                quickplay = quickplay,
                pingTick = pingTick,
                accountsOpen = accountsOpen,
                onAccountsOpenChange = { accountsOpen = it },
            )
        }
    }
}

@Composable
private fun Icon(path: String, color: Color, modifier: Modifier) {
    Icon(path, null, modifier, color)
}
