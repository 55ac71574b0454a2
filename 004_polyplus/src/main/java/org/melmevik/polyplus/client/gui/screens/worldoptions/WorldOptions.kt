package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Entry point for the World Options screen. */
internal object WorldOptions {
    /**
     * Builds World Options as a [WorldOptionsShell] over its own [WorldOptionsSession].
     * Returns null when [WorldOptionsPlatform.snapshot] gives no snapshot.
     */
    fun create(parent: C_85740840?, shell: ScreenShell? = null): WorldOptionsShell? {
        // The snapshot is the baseline the session starts from.
        val baseline = WorldOptionsPlatform.snapshot() ?: return null
        // Origin precedence: explicit shell, then the parent's origin, then the fallback shell.
        val origin = shell ?: ScreenRouter.originOf(parent) ?: ScreenRouter.fallbackShell()
        // lateinit because the session's callback needs the screen, which needs the session;
        // calling it before the assignment below would throw.
        lateinit var screen: WorldOptionsShell
        val session = WorldOptionsSession(baseline) { SocialOverlay.openHostCurrentWorld(screen) }
        screen = WorldOptionsShell(origin, parent, session)
        return screen
    }

    /** Opens World Options as the active screen; no-op when there's no snapshot. */
    fun open(parent: C_85740840?) {
        create(parent)?.let { ClientPlatform.setScreen(it) }
    }
}
