// Stand-in for Minecraft's screen base (host class, not rebuilt). The host window (KnotClient)
// draws the current screen through HostContent: a vanilla screen shows its title.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

abstract class Screen(val title: Component) {
    protected var minecraft: Minecraft? = null
    var width = 0
        private set
    var height = 0
        private set

    /** Called by Minecraft.setScreen with the window's size. */
    fun init(minecraft: Minecraft, width: Int, height: Int) {
        this.minecraft = minecraft
        this.width = width
        this.height = height
        init()
    }

    protected open fun init() {}

    open fun tick() {}

    open fun removed() {}

    open fun shouldCloseOnEsc(): Boolean = true

    open fun onClose() {
        minecraft?.setScreen(null)
    }

    @Composable
    open fun HostContent() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BasicText(title.string)
        }
    }
}
