/*
 * Decides, for each screen about to open, whether a PolyPlus shell replaces it, and remembers
 * those choices. route first reuses an earlier decision through wrapperOf, then clears stale
 * mappings on fresh destinations or exit screens, and carries an origin shell across class_424
 * screens in pending. It picks a shell by exact class, with create, edit and flat-world screens
 * gated by customWorlds. remember keeps one top-level mapping, nest hangs a child off its parent's
 * entry, and openVanilla opts a screen out until the sets are cleared.
 */
package org.melmevik.polyplus.client.gui.screens.world

import java.util.Collections
import java.util.WeakHashMap

import net.minecraft.class_403
import net.minecraft.class_410
import net.minecraft.class_413
import net.minecraft.class_420
import net.minecraft.class_424
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_500
import net.minecraft.class_524
import net.minecraft.class_525
import net.minecraft.class_526

import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldFlatScreenAccessor

/** Tracks which world screens are wrapped in shells and which stay vanilla. */
object WorldRoutes {
    /** Screens reverted to vanilla; they pass through unwrapped. */
    private val vanilla: MutableSet<class_437> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Strong references from a vanilla screen to its shell; entries change only through remember,
     * nest, openVanilla, clearRoutes and forget.
     */
    private val shells = HashMap<class_437, ShellScreen>()
    private var pending: ScreenShell? = null

    /** Reverts this screen to stock vanilla and opens it. */
    fun openVanilla(screen: class_437) {
        shells.remove(screen)
        // The screen is marked before setScreen, so routing it again passes it through unwrapped,
        // since wrapperOf checks vanilla before shells.
        vanilla += screen
        ClientPlatform.setScreen(screen)
    }

    /** Builds a nested shell for [screen] under its parent's shell. */
    private fun nest(parent: class_437, screen: class_437, build: (ScreenShell) -> ShellScreen): Routed? {
        // A parent without a shell, such as one reverted to vanilla, leaves the child vanilla too.
        val outer = shells[parent] ?: return null
        val custom = build(outer.shell)
        shells[screen] = custom
        return Routed.show(custom)
    }

    /** The normal routed wrapper for a known world-owned screen. */
    fun wrapperOf(screen: class_437): Routed? {
        if (screen in vanilla) return Routed.show(screen)
        shells[screen]?.let { shell ->
            pending = null
            return Routed.show(shell)
        }
        return null
    }

    /** Routes world, join and dialog screens to their shells, or returns null to leave them vanilla. */
    fun route(screen: class_437, origin: ScreenShell?): Routed? {
        wrapperOf(screen)?.let { return it }
        // A fresh destination clears stale routes; the loading screen keeps the pending shell.
        if (ScreenRouter.originOf(screen) != null || isExit(screen)) clearRoutes()

        val previous = ClientPlatform.currentScreen()
        val fromLoadingScreen = previous?.javaClass == class_424::class.java
        if (screen::class.java == class_424::class.java) {
            // origin wins, and otherwise pending survives only when the previous screen was also
            // class_424; for example, origin S opening class_424 sets pending = S, a second
            // class_424 without origin keeps S, and a following class_525 with no origin then gets
            // S.
            pending = origin ?: pending.takeIf { fromLoadingScreen }
            return null
        }
        val loadingShell = pending.takeIf { fromLoadingScreen }
        val shell = origin ?: loadingShell
        // pending is single use, so a later unrelated screen cannot inherit it.
        pending = null

        val sp = PolyPlusScreensConfig.customWorlds
        val routed = when (screen::class.java) {
            class_525::class.java -> if (sp) {
                remember(screen, CreateWorldShell(shell ?: ScreenRouter.fallbackShell(), WorldDraft26(screen as class_525)))
            } else null

            class_524::class.java -> if (sp) {
                remember(screen, EditWorldShell(shell ?: ScreenRouter.fallbackShell(), EditWorldDraft26(screen as class_524)))
            } else null

            class_413::class.java -> if (sp) {
                nest((screen as WorldFlatScreenAccessor).polyplusParent(), screen) {
                    FlatWorldShell(it, FlatWorldDraft26(screen as class_413))
                }
            } else null

            // Join and dialog screens ignore customWorlds and need a carried shell, so with
            // neither origin nor pending they stay vanilla.
            class_420::class.java -> shell?.let { directJoin(screen as class_420, it) }

            class_410::class.java -> shell?.let {
                Routed.show(ConfirmDialogShell(it, confirmSpec(screen as class_410)))
            }

            // Dialogs are not remembered, so the shells map, including the screen that raised the
            // dialog, is left intact.
            class_403::class.java -> shell?.let {
                Routed.show(ConfirmDialogShell(it, alertSpec(screen as class_403)))
            }

            else -> null
        }
        return routed
    }

    fun forget() {
        shells.clear()
        vanilla.clear()
        // Unlike clearRoutes, this also drops the carried shell.
        pending = null
    }

    private fun isExit(screen: class_437): Boolean =
        screen::class.java == class_442::class.java || screen::class.java == class_526::class.java
            || screen::class.java == class_500::class.java

    private fun clearRoutes() {
        shells.clear()
        vanilla.clear()
    }

    private fun remember(screen: class_437, custom: ShellScreen): Routed {
        // Clearing first drops earlier and nested entries, so only this screen maps to a shell.
        shells.clear()
        shells[screen] = custom
        return Routed.show(custom)
    }


    /** Wraps a connect screen, or opens the Multiplayer page when the Lobby is current. */
    private fun directJoin(screen: class_420, shell: ScreenShell): Routed {
        val current = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen
        // Only a Lobby origin while the Lobby screen is current opens the Multiplayer page and
        // returns Routed.consumed without remembering anything; every other case is wrapped in a
        // DirectJoinShell.
        if (shell == ScreenShell.Lobby && current != null) {
            current.showPage(LobbyPage.Multiplayer)
            current.lobby.directOpen = true
            return Routed.consumed
        }
        return remember(screen, DirectJoinShell(shell, DirectJoinDraft26(screen)))
    }

}
