// Stand-in for OneConfig's UI entry point (the maker's library, not served): whether a screen is
// one of OneConfig's own.
package org.melmevik.oneconfig.api.ui.v1

import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen

object OneConfigUI {
    fun isOneConfigScreen(screen: Screen?): Boolean = screen is OneConfigComposeScreen
}
