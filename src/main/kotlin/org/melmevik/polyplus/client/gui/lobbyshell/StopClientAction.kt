/*
 * Wraps a call to method_1592 on the held class_310 as a no-argument callback.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_310

/** Shuts the game down. */
internal class StopClientAction(private val client: class_310) : () -> Unit {

    override fun invoke() = client.method_1592()
}
