package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.gui.screens.AlertScreen
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.CreateFlatWorldScreen
import net.minecraft.client.gui.screens.DirectJoinServerScreen
import net.minecraft.client.gui.screens.GenericMessageScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldFlatScreenAccessor
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap

/**
 * Routes the vanilla world screens (create, edit, direct join, confirm/alert dialogs) to their
 * PolyPlus shells, so [ScreenRouter] never has to name these vanilla classes itself.
 *
 * The `GenericMessageScreen` shown during a world load has no shell of its own, so the state is split:
 *  - [shells] — the screen we currently own and its shell; a re-show rewraps as the same shell.
 *  - [vanilla] — screens explicitly opened raw; they are shown unchanged when routed again.
 *  - [pending] — the shell armed while the message screen runs, so the next screen of the
 *    load inherits it.
 *
 * [isExit] (vanilla top-level screens) is the backstop: reaching one wipes every route.
 */
internal object WorldRoutes {
    /**
     * Weak keys, so a raw screen that is no longer referenced anywhere drops out of this set
     * without needing an explicit clear.
     */
    private val vanilla = Collections.newSetFromMap(WeakHashMap<Screen, Boolean>())
    /**
     * Strong references; remember() keeps this to at most one entry, and clearRoutes()/forget()
     * empty it.
     */
    private val shells = HashMap<Screen, ShellScreen>()
    private var pending: ScreenShell? = null

    /**
     * Removing any cached shell means a later route() of this screen finds it only in vanilla and
     * never rewraps it.
     */
    fun openVanilla(screen: Screen) {
        /* Open the screen raw and remember it, so routing it again shows it unchanged. */
        shells.remove(screen)
        vanilla.add(screen)
        ClientPlatform.setScreen(screen)
    }

    /** Builds a shell for [screen] under its parent's shell, kept beside it. */
    private fun nest(parent: Screen, screen: Screen, build: (ScreenShell) -> ShellScreen): Routed? {
        val outer = shells[parent] ?: return null
        val custom = build(outer.shell)
        shells[screen] = custom
        return Routed.show(custom)
    }

    fun wrapperOf(screen: Screen): Routed? = when {
        /* Opened raw through this layer: keep showing it as is. */
        screen in vanilla -> Routed.show(screen)
        /* A screen we translated: re-show its shell; the load isn't in flight anymore. */
        screen in shells -> Routed.show(shells[screen]!!.also { pending = null })
        else -> null
    }

    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        /* Hand an already-wrapped screen its cached route. */
        wrapperOf(screen)?.let { return it }
        /* A newly-wrapped screen means a routing cycle just ended; a true exit means the world
         * is gone. Either way drop every route left from the previous cycle. */
        if (ScreenRouter.originOf(screen) != null || isExit(screen)) clearRoutes()

        // Exact class match, so a subclass of the message screen does not count as a load in
        // progress.
        val loading = ClientPlatform.currentScreen()?.javaClass == GenericMessageScreen::class.java
        // Screens are matched by exact class throughout, so subclasses of these vanilla screens
        // fall through to null.
        when (screen.javaClass) {
            /* The messageScreen sits between the screens of a load and has no shell
             * of its own: arm [pending] so the next screen inherits this routing. */
            GenericMessageScreen::class.java -> {
                // An explicit origin wins; otherwise pending carries over only across back-to-back
                // message screens, and is dropped if no load was showing.
                pending = origin ?: if (loading) pending else null
                return null
            }
        }
        val activeOrigin = origin ?: if (loading) pending else null
        /* This is a real screen — the load ends at it, so clear pending. */
        pending = null
        return when (screen.javaClass) {
            CreateWorldScreen::class.java ->
                if (PolyPlusScreensConfig.customWorlds) {
                    // Without an origin from the caller or a load, the shell returns to
                    // ScreenRouter.fallbackShell().
                    remember(screen, CreateWorldShell(activeOrigin ?: ScreenRouter.fallbackShell(), WorldDraft26(screen as CreateWorldScreen)))
                } else null
            EditWorldScreen::class.java ->
                if (PolyPlusScreensConfig.customWorlds) {
                    remember(screen, EditWorldShell(activeOrigin ?: ScreenRouter.fallbackShell(), EditWorldDraft26(screen as EditWorldScreen)))
                } else null
            // The superflat screen nests under its create-world screen's shell (none: it stays vanilla).
            CreateFlatWorldScreen::class.java ->
                if (PolyPlusScreensConfig.customWorlds) {
                    nest((screen as WorldFlatScreenAccessor).polyplusParent(), screen) { FlatWorldShell(it, FlatWorldDraft26(screen as CreateFlatWorldScreen)) }
                } else null
            // Dialogs and direct join are only wrapped when an origin is known; otherwise null is
            // returned.
            DirectJoinServerScreen::class.java ->
                activeOrigin?.let { directJoin(screen as DirectJoinServerScreen, it) }
            ConfirmScreen::class.java ->
                activeOrigin?.let { Routed.show(ConfirmDialogShell(it, confirmSpec(screen as ConfirmScreen))) }
            AlertScreen::class.java ->
                activeOrigin?.let { Routed.show(ConfirmDialogShell(it, alertSpec(screen as AlertScreen))) }
            else -> null
        }
    }

    /** No custom flow in progress: forget the held shells. */
    fun forget() {
        shells.clear(); vanilla.clear(); pending = null
    }

    /** A real top-level exit screen (title/select/join). */
    private fun isExit(screen: Screen): Boolean = when (screen.javaClass) {
        TitleScreen::class.java, SelectWorldScreen::class.java, JoinMultiplayerScreen::class.java -> true
        else -> false
    }

    private fun clearRoutes() {
        shells.clear(); vanilla.clear()
    }

    private fun remember(screen: Screen, custom: ShellScreen): Routed {
        /* Drop earlier shells so only the current one is kept. */
        shells.clear(); shells[screen] = custom
        return Routed.show(custom)
    }

    private fun directJoin(screen: DirectJoinServerScreen, shell: ScreenShell): Routed? {
        val host = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen
        // Inside the lobby the direct-join form is a lobby page, so no screen is opened and the
        // route is consumed.
        return if (shell == ScreenShell.Lobby && host != null) {
            host.showPage(LobbyPage.Multiplayer)
            host.lobby.directOpen = true
            Routed.Consumed
        } else {
            remember(screen, DirectJoinShell(shell, DirectJoinDraft26(screen)))
        }
    }
}
