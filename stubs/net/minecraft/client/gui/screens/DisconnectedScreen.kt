// Stand-in for Minecraft's "connection lost" screen (host class, not rebuilt): the screen to go back
// to, the disconnect details and the back button's label; init stacks its buttons in a column whose
// last one leads back (to the title screen when multiplayer isn't allowed). It implements
// ConnectionDisconnectedScreenAccessor, as the game's class does once the config's accessors are applied.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.melmevik.polyplus.mixin.client.access.ConnectionDisconnectedScreenAccessor
import androidx.compose.ui.Modifier
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.layouts.LinearLayout
import net.minecraft.network.DisconnectionDetails
import net.minecraft.network.chat.Component

open class DisconnectedScreen @JvmOverloads constructor(
    private val parent: Screen?,
    title: Component,
    private val details: DisconnectionDetails,
    private val buttonText: Component = Component.translatable("gui.toMenu"),
) : Screen(title), ConnectionDisconnectedScreenAccessor {
    constructor(parent: Screen?, title: Component, reason: Component) : this(parent, title, DisconnectionDetails(reason))

    @JvmField
    protected val layout: LinearLayout = LinearLayout.vertical()

    /** Intermediary name of [layout]. */
    @JvmField
    protected val field_44552: LinearLayout = layout

    /** Intermediary name of [init]. */
    override fun method_25426() {
        val minecraft = minecraft!!
        val back = if (minecraft.method_29043()) {
            Button.builder(buttonText) { onClose() }.width(200).build()
        } else {
            Button.builder(Component.translatable("gui.toTitle")) { minecraft.setScreen(TitleScreen()) }.width(200).build()
        }
        layout.addChild(back)
        layout.visitWidgets { addRenderableWidget(it) }
    }

    override fun shouldCloseOnEsc(): Boolean = false

    override fun polyplusParent(): Screen? = parent
    override fun polyplusDetails(): DisconnectionDetails = details
    override fun polyplusButtonText(): Component = buttonText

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
