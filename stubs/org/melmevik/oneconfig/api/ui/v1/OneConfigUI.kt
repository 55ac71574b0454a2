// Stand-in for OneConfig's UI entry point (the maker's library, not served): opens OneConfig's
// screen on a page (by page, by id, or the first page), goes back a page, and tells whether a
// screen is one of OneConfig's own.
package org.melmevik.oneconfig.api.ui.v1

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigDestination
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen

object OneConfigUI {
    fun isOneConfigScreen(screen: Screen?): Boolean = screen is OneConfigComposeScreen

    /** Opens OneConfig on its first page. */
    fun open() = show(OneConfigPages.all().firstOrNull { it.showInSidebar })

    fun open(page: OneConfigPage) = show(page)

    fun open(destination: OneConfigDestination) = when (destination) {
        is OneConfigDestination.ModConfig -> show(destination.page)
    }

    /** Opens the page registered as [id]; an unknown id opens the first page. */
    fun open(id: String) = OneConfigPages.byId(id)?.let(::show) ?: open()

    /** Back to the page shown before; from the first page the screen closes. */
    fun goBack() {
        val screen = Minecraft.getInstance().screen as? OneConfigUIScreen ?: return
        if (!screen.back()) screen.dismiss()
    }

    private fun show(page: OneConfigPage?) {
        val mc = Minecraft.getInstance()
        val open = mc.screen as? OneConfigUIScreen
        if (open != null) page?.let(open::show) else mc.setScreen(OneConfigUIScreen(page, mc.screen))
    }
}
