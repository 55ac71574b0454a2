// Stand-in for Confirm Disconnect's prompt (another mod, not served): before the game leaves its world it
// asks to confirm, with the screen it came from as its parent: Disconnect leaves as the pause screen's
// button would, Go back returns to the parent, in the game's white text over the world. The listed
// MixinConfirmDisconnectScreen's hook runs on the parent that Go back reads.
package dev.microcontrollers.confirmdisconnect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.compat.confirmdisconnect.MixinConfirmDisconnectScreen

class ConfirmDisconnectScreen(title: Component, val parent: Screen) : Screen(title) {
    fun disconnect() = PauseScreen.leaveWorld(client)

    fun goBack() = client.setScreen(MixinHandlers.call(MixinConfirmDisconnectScreen(), "polyplus\$vanillaParent", parent) as Screen)

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            val text = TextStyle(Color.White)
            BasicText(getTitle().string, style = text)
            BasicText("[ Disconnect ]", Modifier.clickable { disconnect() }, text)
            BasicText("[ Go back ]", Modifier.clickable { goBack() }, text)
        }
    }
}
