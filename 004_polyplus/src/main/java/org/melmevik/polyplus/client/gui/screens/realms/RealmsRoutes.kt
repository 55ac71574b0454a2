/*
 * Both lookups return null for every screen, so this object never supplies a routed wrapper for
 * any Realms screen.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenShell

object RealmsRoutes {

    fun wrapperOf(screen: C_85740840): Routed? = null

    fun route(screen: C_85740840, origin: ScreenShell?): Routed? = null
}
