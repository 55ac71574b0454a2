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
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_3928
import net.minecraft.class_434
import net.minecraft.class_642
import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeOptions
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
 * Lobby card for the world-load handoff. The card draws through a [HudLayer], and the pending
 * world [Claim] is handed across screen transitions via the @JvmStatic entry points.
 */
internal object TerrainCard {
    @JvmField
    val PREPARING: class_2561 = class_2561.method_43470("Preparing the world")

    private class Shown(val claim: Claim, val progress: Float?)

    private var shown by mutableStateOf<Shown?>(null)
    private var layer: HudLayer? = null

    /**
     * Consume the world-load claim. The claim is one-shot: it's cleared here even when [fresh]
     * is false. Without a pending claim, falls back to the current connecting screen's claim.
     */
    @JvmStatic
    fun claim(fresh: Boolean): Claim? {
        val pending = pendingWorld
        // Cleared before the `fresh` check, so a non-fresh call still drops the pending claim.
        pendingWorld = null
        if (!fresh) return null
        return pending ?: (ClientPlatform.currentScreen() as? ConnectingScreen)?.terrainClaim()
    }

    /** Record a world load; with the custom connecting screen on, claim the card for its origin shell. */
    @JvmStatic
    fun noteWorldLoad(name: String) {
        ConnectionTarget.clear()
        pendingWorld = if (PolyPlusScreensConfig.customConnecting) {
            Claim(ScreenRouter.originOf(ClientPlatform.currentScreen())
                ?: ScreenRouter.fallbackShell(), name, null, null, false)
        } else null
    }

    /** Whether a world-load claim is still pending. */
    @JvmStatic fun worldPending(): Boolean = pendingWorld != null

    /** Park [claim] as the pending world claim, if there is one. */
    @JvmStatic fun carry(claim: Claim?) { if (claim != null) pendingWorld = claim }

    /** Drop any pending world claim. */
    fun forget() { pendingWorld = null }

    @Volatile
    private var pendingWorld: Claim? = null

    /** The pending world claim, if [title] is the [PREPARING] text instance itself. */
    fun preparing(title: class_2561): Claim? {
        val pending = pendingWorld ?: return null
        // Identity check: another text with the same words does not match, only the `PREPARING`
        // instance.
        return pending.takeIf { title === PREPARING }
    }

    /** Draw the loading card for [claim] at [progress]. */
    @JvmStatic
    fun draw(graphics: class_332, claim: Claim, progress: Float): Boolean =
        hudLayer(claim, progress).draw(graphics)

    private fun hudLayer(claim: Claim, progress: Float): HudLayer {
        // A negative progress means the progress is unknown.
        val next = progress.takeIf { it >= 0f }
        // A progress of `-1f` becomes `null`, so any two unknown values compare equal.
        val current = shown
        // Reassign only when the claim instance or the progress changes, so repeated draws of the
        // same frame state trigger no recomposition. Claims are compared by identity.
        if (current == null || current.claim !== claim || current.progress != next) shown = Shown(claim, next)
        // Flushes the write to `shown` so the layer's composition sees it before this draw,
        // instead of waiting for a later apply.
        Snapshot.sendApplyNotifications()
        // The layer is built once and reused for later draws. It takes no input, so the card
        // cannot capture clicks.
        return layer ?: HudLayer("polyplus_terrain", OneConfigComposeOptions) { Content() }
            .apply { acceptsInput = false }
            .also { layer = it }
    }

    /** Tear down the card's layer. */
    @JvmStatic
    fun release() {
        // Clearing `shown` first makes `Content` render nothing if it runs once more before
        // teardown.
        shown = null
        val old = layer ?: return
        // Detach the layer before closing it, so a failing close cannot leave a stale layer to be
        // reused. The close failure itself is swallowed.
        layer = null
        Snapshot.sendApplyNotifications()
        runCatching { old.close() }
    }

    /** Safety net: release the card once the given screen is no longer one of the world-loading screens. */
    @JvmStatic
    fun sweep(screen: Any?) {
        if (layer != null && screen !is class_3928 && screen !is class_434) release()
    }

    @Composable
    fun Content() {
        val card = shown ?: return
        val claim = card.claim
        // Kept across recompositions so registered glass is not lost.
        val glass = remember { MenuGlass() }
        // Fully opaque page background.
        val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
        // The menu shell gets the menu backdrop (unless the panorama is already behind it);
        // other shells get a plain opaque background.
        CompositionLocalProvider(LocalGlassRegistry provides glass) {
            if (claim.shell == ScreenShell.Menu) {
                if (!MenuPanorama.panoramaBackdrop()) MenuBackdrop(Modifier.fillMaxSize(), glass)
            } else Box(Modifier.fillMaxSize().background(ink))
            CardViewport(claim.shell) {
                TerrainBody(claim, "Loading terrain", card.progress)
            }
        }
    }

    class Claim(
        internal val shell: ScreenShell,
        internal val title: String,
        internal val subtitle: String?,
        internal val server: class_642?,
        internal val joining: Boolean,
    )
}
