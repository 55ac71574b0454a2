/*
 * Wraps the screen's recheck call as a reusable no-argument function object.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class RecheckAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.recheck()
}
