package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

object WorldOptions {

    /**
     * Builds the page for [parent], breadcrumbed under [shell] — or, when there is no shell, the
     * origin of [parent] or a fallback one. Null when no snapshot can be taken.
     */
    fun create(parent: Screen?, shell: ScreenShell? = null): WorldOptionsShell? {
        val snapshot = WorldOptionsPlatform.snapshot() ?: return null
        // Breadcrumb owner: the given shell, then the parent's origin, then the fallback shell.
        val owner = shell ?: ScreenRouter.originOf(parent) ?: ScreenRouter.fallbackShell()
        // The session callback needs the screen, and the screen needs the session. The callback
        // must not run before the assignment below.
        lateinit var screen: WorldOptionsShell
        val session = WorldOptionsSession(snapshot) {
            // Hands off into the shared host modal, opened over this page.
            SocialOverlay.openHostCurrentWorld(screen)
        }
        screen = WorldOptionsShell(owner, parent, session)
        return screen
    }

    fun open(parent: Screen?) {
        val shell = create(parent) ?: return
        ClientPlatform.setScreen(shell)
    }
}
