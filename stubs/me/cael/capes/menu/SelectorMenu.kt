// Stand-in for the Capes mod's menu (another mod, not rebuilt): its preview of the player (the preview
// player's name and cape) over the screen it closes back to; the sources it lets one pick between are
// servers this machine lacks, so it offers none.
package me.cael.capes.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import me.cael.capes.render.PlaceholderEntity
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class SelectorMenu(private val parent: Screen, options: Options) : Screen(Component.literal("Capes")) {
    override fun onClose() {
        client.setScreen(parent)
    }

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(getTitle().string)
            BasicText(PlaceholderEntity.getGameProfile().name)
            BasicText(PlaceholderEntity.getCapeTexture()?.let { "Cape: $it" } ?: "No cape")
        }
    }
}
