/*
 * Builds a Compose main menu whose first effect loads recent servers (up to three) and worlds in
 * parallel, merges them by lastPlayed and keeps the three newest as quickplay entries. A second
 * effect keyed on that list pings the server rows and bumps a counter every 200 ms so MainMenu
 * re-reads the results. Each frame syncs the GUI scale, optionally draws the panorama backdrop and
 * then lets the superclass draw the composed content on top.
 */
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
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_412
import net.minecraft.class_429
import net.minecraft.class_4325
import net.minecraft.class_500
import net.minecraft.class_526
import net.minecraft.class_639
import net.minecraft.class_641
import net.minecraft.class_642
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.RecentServer
import org.melmevik.polyplus.client.host.HostWorldManager

class PolyPlusMainMenuScreen : ComposeScreen(RenderMode.CONTINUOUS) {

    private val openedAt = System.currentTimeMillis()

    /**
     * Compose state, so a changed scale recomposes MainMenu; seeded from mcGuiScale at
     * construction.
     */
    private var menuGuiScale by mutableStateOf(mcGuiScale())

    /**
     * Called at the start of every render; it writes the state only when the scale differs from
     * the last stored value.
     */
    private fun syncGuiScaleState() {
        val gs = mcGuiScale()
        if (gs != menuGuiScale) menuGuiScale = gs
    }

    override fun method_25422(): Boolean = false

    /**
     * Set only after super.method_25394 returns, so it stays false for the whole first frame.
     */
    private var firstFrameDrawn = false

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        syncGuiScaleState()

        if (MenuPanorama.panoramaBackdrop()) {
            method_57728(ctx, tickDelta)
            // Skipped on the very first frame because firstFrameDrawn is still false here.
            if (firstFrameDrawn) class_310.method_1551().field_1773.method_57796()
            MenuBackgroundPass.renderInline(ctx)
        }

        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        firstFrameDrawn = true
    }

    /**
     * The empty body means the inherited method_25420 does nothing; any backdrop comes from
     * method_25394.
     */
    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) { }

    @Composable
    override fun compose() {
        val mc = class_310.method_1551()

        // Stays null until the loading effect finishes, and MainMenu receives null meanwhile.
        var quickplay by remember { mutableStateOf<List<QuickplayEntry>?>(null) }

        LaunchedEffect(Unit) {
            // Waits for one frame, so the first frame is drawn before any background loading
            // starts.
            withFrameNanos { }
            launch(Dispatchers.IO) { MainMenuCredits.backgroundLoad() }
            // Load servers and worlds concurrently, then merge them by recency.
            val servers = async(Dispatchers.IO) {
                // Any failure while building or loading the saved list yields null, and
                // recentServerData then falls back to a fresh entry.
                val saved = runCatching { class_641(mc).also { it.method_2981() } }.getOrNull()
                PolyPlusRecentServers.recent().take(3).map { QuickplayEntry.Server(recentServerData(it, saved), it.lastPlayed) }
            }
            // Runs on the effect's own dispatcher rather than IO, and drops incompatible worlds
            // and those needing conversion.
            val worlds = async {
                HostWorldManager.loadWorlds()
                    .filter { it.compat != HostWorldManager.Compat.INCOMPATIBLE && !it.requiresConversion }
                    .map { QuickplayEntry.World(it) }
            }
            // Preload the menu's raster assets and font alongside the rest.
            val icons = async(Dispatchers.IO) { MainMenuRasterAssets.preload(); outfit }
            // With three servers and five worlds, the merged list has eight entries and only the
            // three with the largest lastPlayed survive.
            val merged = servers.await() + worlds.await()
            quickplay = merged.sortedByDescending { it.lastPlayed }.take(3)
            // Awaited last, so asset preloading never delays publishing quickplay, though a
            // failure there is still raised from this effect.
            icons.await()
        }

        // Ping the shown server rows and bump pingTick on a short tick so the UI re-reads the results.
        var pingTick by remember { mutableStateOf(0) }
        // A changed quickplay (null to loaded) cancels the previous loop and restarts it with the
        // new server rows; with null, nothing is pinged.
        LaunchedEffect(quickplay) {
            val toPing = (quickplay ?: emptyList()).filterIsInstance<QuickplayEntry.Server>().map { it.data }
            MainMenuServerPings.start(this, toPing)
            while (true) {
                MainMenuServerPings.tick()
                pingTick++
                delay(200)
            }
        }

        ProvideOneConfigTheme {
            MainMenu(
                parent = this@PolyPlusMainMenuScreen,
                guiScale = menuGuiScale,
                actions = MenuActions(
                    onSingleplayer = { mc.method_1507(class_526(this@PolyPlusMainMenuScreen)) },
                    onHostWorldLan = hostWorldLanAction@{ id ->
                        // Start the world `id`; the callback reopens this menu.
                        mc.method_41735().method_57784(id) { mc.method_1507(this@PolyPlusMainMenuScreen) }
                    },
                    openMultiplayer = { mc.method_1507(class_500(this@PolyPlusMainMenuScreen)) },
                    openRealms = if (PolyPlusMainMenuConfig.realmsSupported() &&
                        !PolyPlusMainMenuConfig.hideMainMenuRealms
                    ) {
                        { mc.method_1507(class_4325(this@PolyPlusMainMenuScreen)) }
                    } else null,
                    openOptions = { mc.method_1507(class_429(this@PolyPlusMainMenuScreen, mc.field_1690)) },
                    openModMenu = { PolyPlusOneConfigIntegration.openMods() },
                    toggleFullscreen = ::toggleFullscreen,
                    quit = quit@{
                        // Clicks within 500 ms of construction are ignored: opened at t=1000 and
                        // clicked at t=1300 gives 300 < 500, so nothing happens.
                        if (System.currentTimeMillis() - openedAt < 500L) return@quit
                        mc.method_1592()
                    },
                    connectTo = { connectTo(mc, it) },
                ),
                quickplay = quickplay,
                pingTick = pingTick,
            )
            BadModsDialog()
        }
    }

    /**
     * The first saved entry whose field_3761 equals the recent IP ignoring case is reused;
     * otherwise a new class_642 is built from the recent name and IP.
     */
    private fun recentServerData(server: RecentServer, saved: class_641?): class_642 {
        val hit = saved?.let { list ->
            (0 until list.method_2984()).map { list.method_2982(it) }
                .firstOrNull { it.field_3761.equals(server.ip, ignoreCase = true) }
        }
        return hit ?: class_642(server.name, server.ip, class_642.class_8678.field_45611)
    }

    private fun connectTo(mc: class_310, entry: class_642) {
        // The entry's field_3761 is parsed with method_2950 and passed with this screen to
        // method_36877.
        val addr = class_639.method_2950(entry.field_3761)
        class_412.method_36877(this, mc, addr, entry, false, null)
    }
}
