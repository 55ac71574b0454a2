/*
 * Chooses and remembers what to display for a C_85740840 screen. route returns a remembered choice
 * first. Otherwise it may reset all choices, then wraps an instance of one of two exact classes in
 * a custom shell screen built over a draft. openVanilla marks a screen to be shown as it is and
 * displays it through ClientPlatform.
 */
package org.melmevik.polyplus.client.gui.screens.world

import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap

import net.minecraft.unmapped.C_10696192
import net.minecraft.unmapped.C_43588014
import net.minecraft.unmapped.C_84978437
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_90716798
import net.minecraft.unmapped.C_95462098

import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

object WorldRoutes {
    /**
     * Weak keys let marked screens drop out once nothing else references them; being in this set
     * means wrapperOf shows the screen itself.
     */
    private val vanilla = Collections.newSetFromMap(WeakHashMap<C_85740840, Boolean>())
    /**
     * Holds at most one entry, because remember clears the map before each insert.
     */
    private val shells = HashMap<C_85740840, ShellScreen>()

    fun openVanilla(screen: C_85740840) {
        // Drops any custom shell so the screen is held only as a vanilla choice.
        shells.remove(screen)
        vanilla += screen
        ClientPlatform.setScreen(screen)
    }

    fun wrapperOf(screen: C_85740840): Routed? {
        return when {
            screen in vanilla -> Routed.show(screen)
            else -> shells[screen]?.let { Routed.show(it) }
        }
    }

    fun route(screen: C_85740840, origin: ScreenShell?): Routed? {
        wrapperOf(screen)?.let { return it }
        // Reached only when nothing is remembered for this screen; a screen with a known origin or
        // of an exit class wipes both collections.
        if (ScreenRouter.originOf(screen) != null || screen.isExit()) clearRoutes()
        if (!PolyPlusScreensConfig.customWorlds) return null

        // Without a caller-supplied shell, the router's fallback becomes the parent of the new
        // screen.
        val shell = origin ?: ScreenRouter.fallbackShell()
        // Compares exact runtime classes, so subclasses of the two handled classes fall through to
        // null.
        return when (screen.javaClass) {
            C_90716798::class.java -> remember(screen, CreateWorldShell(shell, WorldDraft189(screen as C_90716798)))
            C_10696192::class.java -> remember(screen, EditWorldShell(shell, EditWorldDraft189(screen as C_10696192)))
            else -> null
        }
    }

    fun forget() {
        shells.clear()
        vanilla.clear()
    }

    private fun C_85740840.isExit(): Boolean = when (javaClass) {
        C_95462098::class.java -> true
        C_43588014::class.java -> true
        C_84978437::class.java -> true
        else -> false
    }

    private fun clearRoutes() {
        shells.clear()
        vanilla.clear()
    }

    private fun remember(screen: C_85740840, custom: ShellScreen): Routed {
        shells.clear()
        shells[screen] = custom
        return Routed.show(custom)
    }
}
