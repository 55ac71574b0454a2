/*
 * Wraps the screen's refresh call as a reusable no-argument function object.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class RefreshAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.refresh()
}
