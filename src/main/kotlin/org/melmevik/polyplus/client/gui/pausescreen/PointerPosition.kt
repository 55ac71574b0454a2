package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.geometry.Offset
import net.minecraft.client.Minecraft

/** The mouse pointer in window pixels, the space [OneClientPauseScreen.resumeBounds] is measured in (the Compose root fills the window). */
internal fun pointerPosition(): Offset {
    val mouse = Minecraft.getInstance().mouseHandler
    return Offset(mouse.xpos().toFloat(), mouse.ypos().toFloat())
}
