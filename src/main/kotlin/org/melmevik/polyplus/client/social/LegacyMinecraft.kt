/*
 * Readable extension names on the Minecraft client, each passing its argument or result unchanged
 * to one client method.
 */
package org.melmevik.polyplus.client.social

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_29144146
import net.minecraft.unmapped.C_85740840

fun Minecraft.execute(task: Runnable) {
    this.m_78135006(task)
}

fun Minecraft.setScreen(screen: C_85740840?) {
    this.m_52715402(screen)
}

/**
 * Typed as nullable, so callers must handle a null result.
 */
val Minecraft.singleplayerServer: C_29144146?
    get() = this.m_37046522()
