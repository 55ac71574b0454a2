package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.LevelLoadingScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component
import org.melmevik.oneconfig.api.ui.v1.platform.ComposeHudLayer
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.MenuBackdrop
import org.melmevik.polyplus.client.gui.MenuGlass
import org.melmevik.polyplus.client.gui.MenuPanorama
import org.melmevik.polyplus.client.gui.lobbyshell.LocalGlassRegistry
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The Compose card shown while a world's terrain loads, drawn in the same card viewport as the
 * connecting card. In the Menu shell the menu backdrop sits behind it unless the panorama already
 * does; other shells get an opaque page-background fill.
 */
@Suppress("MemberVisibilityCanBePrivate")
object TerrainCard {
    /** The title whose identity [preparing] checks for. */
    @JvmField
    val PREPARING: Component = Component.literal("Preparing the world")

    /** The claim waiting for the next world load; written and read across threads. */
    @Volatile
    private var pendingWorld: Claim? = null

    /** Compose state for the card currently shown. */
    private var shown: Shown? by mutableStateOf(null)

    private var layer: ComposeHudLayer? = null

    /** Takes the pending claim; when [fresh], falls back to the connecting screen's own claim. */
    @JvmStatic
    fun claim(fresh: Boolean): Claim? {
        // Taking the claim always clears the pending one, even when the result is discarded
        // because the load is not fresh.
        val world = pendingWorld
        pendingWorld = null
        if (!fresh) return null
        return world ?: (ClientPlatform.currentScreen() as? ConnectingScreen)?.terrainClaim()
    }

    /** Publishes a claim for a world load when the custom connecting screen is enabled. */
    @JvmStatic
    fun noteWorldLoad(name: String) {
        ConnectionTarget.clear()
        val origin = ScreenRouter.originOf(ClientPlatform.currentScreen())
        // With the custom connecting screen disabled, any earlier pending claim is dropped, not
        // kept.
        pendingWorld = if (PolyPlusScreensConfig.customConnecting) {
            Claim(origin ?: ScreenRouter.fallbackShell(), name, null, null, joining = false)
        } else null
    }

    @JvmStatic fun worldPending(): Boolean = pendingWorld != null

    /** Re-publishes a claim taken earlier. */
    @JvmStatic
    fun carry(claim: Claim?) {
        // A null claim leaves the current pending claim in place.
        if (claim != null) pendingWorld = claim
    }

    fun forget() {
        pendingWorld = null
    }

    /** The pending claim, if [title] is this card's own [PREPARING] title. */
    internal fun preparing(title: Component): Claim? =
        pendingWorld?.takeIf { title === PREPARING }

    /** Paints one frame; a negative [progress] shows no progress value. */
    @JvmStatic
    fun draw(graphics: GuiGraphicsExtractor, claim: Claim, progress: Float): Boolean =
        hudLayer(claim, progress).draw(graphics)

    private fun hudLayer(claim: Claim, progress: Float): ComposeHudLayer {
        // Any negative progress, such as -1f, becomes null, meaning no progress value is shown.
        val next = if (progress >= 0f) progress else null
        val now = shown
        // Claims are compared by identity, so a new Shown is written only when the claim or
        // progress value actually changes.
        if (now == null || now.claim !== claim || now.progress != next) {
            shown = Shown(claim, next)
        }
        // Sends the pending state write to the composition so this frame draws the new claim and
        // progress.
        Snapshot.sendApplyNotifications()

        // The layer is built once and reused for every frame until release.
        layer?.let { return it }
        return ComposeHudLayer("polyplus_terrain") { Content() }.also {
            // The card is display-only and takes no input.
            it.setAcceptsInput(false)
            layer = it
        }
    }

    @JvmStatic
    fun release() {
        shown = null
        // The layer is detached before closing, and a failing close is swallowed, so a later draw
        // always builds a fresh layer.
        val closing = layer ?: return
        layer = null
        // Sends the cleared state before closing the layer.
        Snapshot.sendApplyNotifications()
        runCatching { closing.close() }
    }

    /** Releases the layer once the screen is no longer a level loading screen. */
    @JvmStatic
    fun sweep(screen: Any?) {
        if (layer != null && screen !is LevelLoadingScreen) release()
    }

    @Composable
    fun Content() {
        // Nothing is composed while no card is shown.
        val now = shown ?: return
        val claim = now.claim
        val glass = remember { MenuGlass() }
        // Opaque page background for shells without the menu backdrop.
        val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)

        CompositionLocalProvider(LocalGlassRegistry provides glass) {
            if (claim.shell == ScreenShell.Menu) {
                if (!MenuPanorama.backdropDrawn()) MenuBackdrop(Modifier.fillMaxSize(), glass)
            } else {
                Box(Modifier.fillMaxSize().background(ink))
            }
            CardViewport(claim.shell) { TerrainBody(claim, "Loading terrain", now.progress) }
        }
    }

    /** Where the card stands and what it says. */
    class Claim(
        internal val shell: ScreenShell,
        internal val title: String,
        internal val subtitle: String?,
        internal val server: ServerData?,
        internal val joining: Boolean,
    )

    private class Shown(val claim: Claim, val progress: Float?)
}
