// Stand-in for Minecraft's alert (host class, not rebuilt): a title, a message and one button that
// runs the callback. It implements WorldAlertAccessor, as the game's class does once the mixin
// config's accessors are applied.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component

open class AlertScreen @JvmOverloads constructor(
    private val callback: Runnable,
    title: Component,
    private val messageText: Component,
    private val okButton: Component = CommonComponents.GUI_BACK,
    private val shouldCloseOnEsc: Boolean = true,
) : Screen(title), org.melmevik.polyplus.mixin.client.access.WorldAlertAccessor {
    override fun shouldCloseOnEsc(): Boolean = shouldCloseOnEsc

    override fun onClose() = callback.run()

    override fun polyplusMessage(): Component = messageText
    override fun polyplusOk(): Component = okButton
    override fun polyplusCallback(): Runnable = callback

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(title.string)
            BasicText(messageText.string)
            BasicText("[ ${okButton.string} ]", Modifier.clickable { callback.run() })
        }
    }
}
