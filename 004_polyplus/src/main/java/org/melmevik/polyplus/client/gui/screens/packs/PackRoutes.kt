package org.melmevik.polyplus.client.gui.screens.packs

import net.minecraft.unmapped.C_80955943
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.PackResourcePacksScreenAccessor

/**
 * Routes Minecraft's resource-packs screen to the Packs shell, keeping the screen it was opened from as the one to
 * return to. Subclasses of that screen are left alone.
 */
internal object PackRoutes {
    fun route(screen: C_85740840, origin: ScreenShell?): Routed? {
        // Exact class match, so subclasses get null and keep their own screen.
        if (screen.javaClass != C_80955943::class.java) return null
        val exit = (screen as PackResourcePacksScreenAccessor).`polyplus$parent`()
        // Without an origin shell, the router's fallback shell is used.
        val shell = origin ?: ScreenRouter.fallbackShell()
        return Routed.show(PackShellScreen(shell, ClientPlatform.currentScreen(), PackSession.resources(exit)))
    }
}
