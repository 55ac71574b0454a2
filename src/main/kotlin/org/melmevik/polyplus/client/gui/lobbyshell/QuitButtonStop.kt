/*
 * Callback that, when invoked, calls m_12353564 on the Minecraft client it holds.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.Minecraft

private class QuitButtonStop(private val minecraft: Minecraft) : () -> Unit {
    override fun invoke() {
        minecraft.m_12353564()
    }
}
