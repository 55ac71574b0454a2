package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.realms.RealmsBridge
import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_43588014
import net.minecraft.unmapped.C_57884255
import net.minecraft.unmapped.C_84978437
import net.minecraft.unmapped.C_88528069
import net.minecraft.unmapped.C_91543234

import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.RecentServer
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.host.HostWorldManager

class PolyPlusMainMenuScreen : OneConfigComposeScreen(renderMode = RenderMode.Continuous) {
    /**
     * Start time for the quit guard below.
     */
    private val openedAt = System.currentTimeMillis()
    private var menuGuiScale by mutableStateOf(mcGuiScale())

    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // scale changes re-render on the next rendered frame
        syncGuiScaleState()
        super.m_93956703(mouseX, mouseY, tickDelta)
        // draw the custom backdrop when the panorama backdrop is on but vanilla's is not
        if (MenuPanorama.panoramaBackdrop() && !MenuPanorama.vanillaPanorama()) MenuBackgroundPass.renderInline()
    }

    private fun syncGuiScaleState() {
        val gs = mcGuiScale()
        // Writes only on a change, so recomposition follows real scale changes.
        if (gs != menuGuiScale) menuGuiScale = gs
    }

    // Escape does not close the main menu
    override val closeOnEscape = false

    @Composable
    override fun Content() {
        // popups opened from the menu stay silent
        ProvidePopupSounds(false) {
            MenuContent()
        }
    }

    @Composable
    private fun MenuContent() {
        val mc = Minecraft.m_20213497()
        // null while still loading
        var quickplay by remember { mutableStateOf<List<QuickplayEntry>?>(null) }
        // servers, worlds and assets load in parallel; the three most recent entries are shown
        LaunchedEffect(Unit) {
            // let the first frame pass before loading
            withFrameNanos {}
            // Not awaited, so a slow warm-up never holds back the menu.
            launch(Dispatchers.IO) { FeaturedServers.warmUp() }
            val serverLoad = async(Dispatchers.IO) {
                // Any failure reading the saved server list leaves it null, and every recent
                // server falls back to a bare entry.
                val saved = runCatching { C_57884255(mc).apply { m_61077496() } }.getOrNull()
                PolyPlusRecentServers.recent().take(3).map {
                    QuickplayEntry.Server(recentServerData(it, saved), it.lastPlayed)
                }
            }
            val worldLoad = async {
                HostWorldManager.loadWorlds()
                    .filter { it.compat != HostWorldManager.Compat.INCOMPATIBLE && !it.requiresConversion }
                    .map { QuickplayEntry.World(it) }
            }
            val assetLoad = async(Dispatchers.IO) {
                MainMenuRasterAssets.preload()
                outfit
            }
            val servers = serverLoad.await()
            // Servers were already cut to three, worlds were not; the union is sorted newest first
            // and cut again. Servers played at 10, 8, 5 and worlds at 9, 2 show as 10, 9, 8.
            quickplay = (servers + worldLoad.await())
                .sortedByDescending { it.lastPlayed }
                .take(3)
            // The quickplay list is published before the asset preload is awaited, so it never
            // waits on assets.
            assetLoad.await()
        }
        // pings the shown servers and ticks every 200ms so the menu picks up new results
        var pingTick by remember { mutableStateOf(0) }
        // Keyed on quickplay, so this restarts once the list arrives and cancels the earlier loop;
        // while the list is still null it pings nothing.
        LaunchedEffect(quickplay) {
            val list = quickplay.orEmpty()
            MainMenuServerPings.start(this, list.filterIsInstance<QuickplayEntry.Server>().map { it.data })
            // Runs until the effect is cancelled by a new quickplay value or by leaving
            // composition.
            while (true) {
                MainMenuServerPings.tick()
                pingTick++
                delay(200)
            }
        }
        // realms only where supported and not hidden in the config
        val onRealms = if (PolyPlusMainMenuConfig.realmsSupported() && !PolyPlusMainMenuConfig.hideMainMenuRealms) {
            { RealmsBridge().m_60884284(this) } // vanilla's own Realms entry
        } else null
        MainMenu(
            this,
            menuGuiScale,
            MenuActions(
                onSingleplayer = { mc.m_52715402(C_43588014(this)) },
                onOpenWorld = { id -> HostWorldManager.openWorld(id) },
                onMultiplayer = { mc.m_52715402(C_84978437(this)) },
                onRealms = onRealms,
                onOptions = { mc.m_52715402(C_88528069(this, mc.f_58088711)) },
                onMods = { PolyPlusOneConfigIntegration.openMods() },
                onFullscreen = ::toggleFullscreen,
                onQuit = {
                    // ignored during the first 500ms after the menu opens
                    if (System.currentTimeMillis() - openedAt >= 500) mc.m_12353564()
                },
                onConnect = { server -> connectTo(mc, server) },
            ),
            quickplay,
            pingTick,
        )
        BadModsDialog()
    }

    // the saved entry for a recent server, or a bare one if it is not in the saved list
    private fun recentServerData(server: RecentServer, saved: C_57884255?): C_91543234 {
        // The first saved server whose address matches ignoring case wins, keeping its saved name
        // and details.
        val match = saved?.let { servers ->
            (0 until servers.m_39715249()).map { servers.m_74634226(it) }
                .firstOrNull { it.f_01631523.equals(server.ip, ignoreCase = true) }
        }
        return match ?: C_91543234(server.name, server.ip, false)
    }

    // vanilla's connect screen
    private fun connectTo(mc: Minecraft, server: C_91543234) {
        mc.m_52715402(C_43496149(this, mc, server))
    }
}
