package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_412
import net.minecraft.class_429
import net.minecraft.class_4325
import net.minecraft.class_437
import net.minecraft.class_500
import net.minecraft.class_526
import net.minecraft.class_639
import net.minecraft.class_641
import net.minecraft.class_642
import net.minecraft.class_757
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.RecentServer
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.host.HostWorldManager

class PolyPlusMainMenuScreen : OneConfigComposeScreen(renderMode = OneConfigComposeScreen.RenderMode.Continuous) {

    private val openedAt = System.currentTimeMillis()

    /** Tracks Minecraft's GUI scale so the content re-lays out when it changes. */
    private var menuGuiScale by mutableStateOf(mcGuiScale())

    /** Whether this screen has already rendered a frame. */
    private var firstFrameDrawn = false

    /** Keeps [menuGuiScale] in sync with the live setting. */
    private fun syncGuiScaleState() {
        val gs = mcGuiScale()
        if (gs != menuGuiScale) menuGuiScale = gs
    }

    /**
     * Escape does not close this screen.
     */
    override val closeOnEscape: Boolean
        get() = false

    /** Draws the panorama backdrop under the compose content when it is enabled. */
    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        syncGuiScaleState()
        if (MenuPanorama.panoramaBackdrop()) {
            method_57728(ctx, tickDelta)
            val vanilla = MenuPanorama.vanillaPanorama()
            // Skipped on the very first frame this screen draws and whenever the vanilla panorama
            // is active; firstFrameDrawn only turns true after the first full render.
            if (firstFrameDrawn && !vanilla) class_310.method_1551().field_1773.method_57796()
            if (!vanilla) MenuBackgroundPass.renderInline(ctx)
        }
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        // Set after super so every draw step of the first frame still sees false.
        firstFrameDrawn = true
    }

    // The background is drawn in method_25394 instead.
    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {}

    @Composable
    override fun Content() {
        ProvidePopupSounds(false) { MenuContent() }
    }

    @Composable
    private fun MenuContent() {
        val mc = class_310.method_1551()
        var quickplay by remember { mutableStateOf<List<QuickplayEntry>?>(null) }

        LaunchedEffect(Unit) {
            // Wait one frame so the menu paints before anything starts loading.
            withFrameNanos {}
            launch(Dispatchers.IO) { refreshBackground() }
            val serverLoad = async(Dispatchers.IO) {
                // A failed saved-server load yields null, so each recent server then gets a
                // freshly built entry instead of aborting the quickplay list.
                val saved = runCatching { class_641(mc).also { it.method_2981() } }.getOrNull()
                PolyPlusRecentServers.recent().take(3).map { QuickplayEntry.Server(recentServerData(it, saved), it.lastPlayed) }
            }
            val worldLoad = async { loadWorlds() }
            val assetLoad = async(Dispatchers.IO) { loadAssets() }
            val servers = serverLoad.await()
            val worlds = worldLoad.await()
            // Each source gives at most three entries; the merged list keeps the three most
            // recent. For example, 3 servers and 3 worlds give 6 entries, cut to the newest 3.
            quickplay = (servers + worlds).sortedByDescending { it.lastPlayed }.take(3)
            // Assets are awaited last, so quickplay is published without waiting for them.
            assetLoad.await()
        }

        var pingTick by remember { mutableStateOf(0) }

        // Keyed on quickplay, so pinging restarts whenever the list is replaced, including by its
        // own setQuickplay callback.
        LaunchedEffect(quickplay) {
            refreshPings(quickplay, setQuickplay = { quickplay = it }, onTroll = { pingTick++ })
        }

        val singleplayer = remember(mc, this) { { mc.method_1507(class_526(this)) } }
        val onPanel = remember(mc, this) { { id: String ->
            mc.method_41735().method_57784(id) { mc.method_1507(this) }
            // Makes the lambda return Unit rather than the result of method_57784.
            Unit
        } }
        val multiplayer = remember(mc, this) { { mc.method_1507(class_500(this)) } }
        // Null when realms is unsupported or hidden in the config.
        val realms = if (PolyPlusMainMenuConfig.realmsSupported() && !PolyPlusMainMenuConfig.hideMainMenuRealms) {
            remember(mc, this) { { mc.method_1507(class_4325(this)) } }
        } else {
            null
        }
        val options = remember(mc, this) {
            { mc.method_1507(class_429(this, mc.field_1690)); Unit }
        }
        val openMods = remember { { PolyPlusOneConfigIntegration.openMods() } }
        val menuContentAction = remember { ::menuContentAction }
        // Ignores clicks that land right after the menu opened.
        val quit = remember(this, mc) {
            { if (System.currentTimeMillis() - openedAt >= 500L) mc.method_1592() }
        }
        val onServerPick = remember(this, mc) { { s: class_642 -> connectTo(mc, s) } }

        MainMenu(
            this,
            menuGuiScale,
            MenuActions(
                singleplayer,
                onPanel,
                multiplayer,
                realms,
                options,
                openMods,
                menuContentAction,
                quit,
                onServerPick,
            ),
            quickplay,
            pingTick,
        )

        BadModsDialog()
    }

    /**
     * Pings the servers of the [shown] list and ticks the pinger every 200 ms until the list is
     * replaced, calling [onTroll] after each tick so the rows re-read their status. Pings update
     * the shown entries' server data in place, so [setQuickplay] is left to the loaders.
     */
    private suspend fun CoroutineScope.refreshPings(
        shown: List<QuickplayEntry>?,
        setQuickplay: (List<QuickplayEntry>?) -> Unit,
        onTroll: () -> Unit,
    ) {
        MainMenuServerPings.start(this, shown.orEmpty().filterIsInstance<QuickplayEntry.Server>().map { it.data })
        while (true) {
            MainMenuServerPings.tick()
            onTroll()
            delay(200)
        }
    }

    /** Warms the featured servers' list up in the background, for the menu's sponsored card. */
    private fun refreshBackground() = FeaturedServers.warmUp()

    /** The local worlds Quickplay can open straight away: compatible ones that need no conversion. */
    private fun loadWorlds(): List<QuickplayEntry> = HostWorldManager.loadWorlds()
        .filter { it.compat != HostWorldManager.Compat.INCOMPATIBLE && !it.requiresConversion }
        .map { QuickplayEntry.World(it) }

    /** Loads the menu's raster art before it shows. */
    private fun loadAssets() = MainMenuRasterAssets.preload()

    /** The window controls' fullscreen action. */
    private fun menuContentAction() = toggleFullscreen()

    /** Reuses the matching saved-server entry when there is one; otherwise builds a new entry for the address. */
    private fun recentServerData(server: RecentServer, saved: class_641?): class_642 {
        val existing = saved?.let { list ->
            (0 until list.method_2984()).map { list.method_2982(it) }
                .firstOrNull { it.field_3761.equals(server.ip, ignoreCase = true) }
        }
        return existing ?: class_642(server.name, server.ip, class_642.class_8678.field_45611)
    }

    /** Connects through vanilla's [class_412], with this screen as the parent. */
    private fun connectTo(mc: class_310, server: class_642) {
        class_412.method_36877(this, mc, class_639.method_2950(server.field_3761), server, false, null)
    }

}
