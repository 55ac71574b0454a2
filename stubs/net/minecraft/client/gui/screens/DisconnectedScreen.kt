// Stand-in for Minecraft's "connection lost" screen (host class, not rebuilt): the screen to go back
// to, the disconnect details and the back button's label.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.network.DisconnectionDetails
import net.minecraft.network.chat.Component

open class DisconnectedScreen @JvmOverloads constructor(
    private val parent: Screen?,
    title: Component,
    private val details: DisconnectionDetails,
    private val buttonText: Component = Component.translatable("gui.toMenu"),
) : Screen(title) {
    constructor(parent: Screen?, title: Component, reason: Component) : this(parent, title, DisconnectionDetails(reason))

    override fun shouldCloseOnEsc(): Boolean = false

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(title.string)
            BasicText(details.reason().string)
            BasicText("[ ${buttonText.string} ]", Modifier.clickable { onClose() })
        }
    }
}
