package org.melmevik.polyplus.client.gui.screens

import net.minecraft.unmapped.C_85740840

/**
 * The subset of [ShellScreen] a [ShellFrame] drives, so a frame is host-agnostic.
 */
interface ScreenHost {
    val shell: ScreenShell
    fun back()
    /**
     * Null is accepted and passed on to the host unchanged.
     */
    fun open(screen: C_85740840?)
}
