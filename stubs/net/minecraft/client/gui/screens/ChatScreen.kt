// Stand-in for Minecraft's chat screen (host class, not rebuilt): the chat key opens it over the world,
// which it doesn't pause. Its edit line at the bottom takes the typed text, under the chat's lines;
// Enter sends the line (trimmed; nothing when empty) through the connection, whose send runs
// MixinClientPacketListener's emoji hook, and closes the screen; Escape closes it. A `/` line naming a
// client command runs on Fabric's client command dispatcher first, as Fabric's hook does, and isn't sent.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.ChatComponent
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.input.KeyEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundChatPacket
import org.lwjgl.glfw.GLFW

class ChatScreen(initial: String) : Screen(Component.translatable("chat_screen.title")) {
    /** The edit line. */
    val input = EditBox(Font(), 4, 0, 0, 12, Component.translatable("chat.editBox")).apply {
        setMaxLength(256)
        setValue(initial)
    }

    override fun isPauseScreen(): Boolean = false

    override fun keyPressed(event: KeyEvent): Boolean {
        if (event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_KP_ENTER) return super.keyPressed(event)
        handleChatInput(input.getValue())
        client.setScreen(null)
        return true
    }

    /** Sends [line] to the server, unless there is nothing to say or it is a client command's `/` line. */
    fun handleChatInput(line: String) {
        val message = line.trim()
        if (message.startsWith("/") && runClientCommand(message.substring(1))) return
        if (message.isNotEmpty()) client.getConnection()?.send(ServerboundChatPacket(message))
    }

    /** Runs [command] on Fabric's client command dispatcher, its replies and its refusal going into the chat; false when no client command has its name. */
    private fun runClientCommand(command: String): Boolean {
        val dispatcher = ClientCommandManager.getActiveDispatcher()
        if (command.substringBefore(' ') !in dispatcher.roots) return false
        val source = object : FabricClientCommandSource {}
        try {
            dispatcher.execute(command, source)
        } catch (e: CommandSyntaxException) {
            source.sendFeedback(Component.literal(e.message.orEmpty()).withStyle(ChatFormatting.RED))
        }
        return true
    }

    @Composable
    override fun HostContent() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val perGuiPixel = minOf(maxWidth / width.coerceAtLeast(1), maxHeight / height.coerceAtLeast(1))
            val style = TextStyle(Color.White, with(LocalDensity.current) { (perGuiPixel * 8).toSp() })
            val back = Modifier.background(Color(0x80000000))
            val focus = remember { FocusRequester() }
            var text by remember { mutableStateOf(input.getValue()) }
            Column(Modifier.align(Alignment.BottomStart).padding(perGuiPixel * 2)) {
                for (line in client.gui.getChat().lines.take(ChatComponent.getHeight(1.0) / 9).asReversed()) {
                    BasicText(line.text, back.width(perGuiPixel * (ChatComponent.getWidth(1.0) + 8)).padding(horizontal = perGuiPixel * 4), style = style)
                }
                Spacer(Modifier.height(perGuiPixel * 24))
                BasicTextField(
                    text, { input.setValue(it); text = input.getValue() },
                    back.fillMaxWidth().padding(perGuiPixel * 2).focusRequester(focus),
                    textStyle = style, singleLine = true, cursorBrush = SolidColor(Color.White),
                )
            }
            LaunchedEffect(focus) { focus.requestFocus() }
        }
    }
}
