// Stand-in for Minecraft's yes/no prompt (host class, not rebuilt): its message, its two answers,
// shown as buttons, and the callback they call with true (yes) or false (no). It implements
// WorldConfirmAccessor, as the game's class does once the mixin config's accessors are applied.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.access.WorldConfirmAccessor

open class ConfirmScreen(
    @JvmField protected val callback: BooleanConsumer,
    title: Component,
    private val message: Component,
    private val yesButtonComponent: Component,
    private val noButtonComponent: Component,
) : Screen(title), WorldConfirmAccessor {
    constructor(callback: BooleanConsumer, title: Component, message: Component) :
        this(callback, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO)

    override fun shouldCloseOnEsc(): Boolean = false

    override fun polyplusMessage(): Component = message
    override fun polyplusYes(): Component = yesButtonComponent
    override fun polyplusNo(): Component = noButtonComponent
    override fun polyplusCallback(): BooleanConsumer = callback

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(title.string)
            BasicText(message.string)
            BasicText("[ ${yesButtonComponent.string} ]", Modifier.clickable { callback.accept(true) })
            BasicText("[ ${noButtonComponent.string} ]", Modifier.clickable { callback.accept(false) })
        }
    }
}
