/*
 * Returns the LWJGL cursor position as doubles, with y taken as a client field minus Mouse's y.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import org.lwjgl.input.Mouse

internal object LobbyMouseHandler {
    fun xpos(): Double = Mouse.getX().toDouble()

    fun ypos(): Double = (Minecraft.m_20213497().f_74192110 - Mouse.getY()).toDouble()
}
