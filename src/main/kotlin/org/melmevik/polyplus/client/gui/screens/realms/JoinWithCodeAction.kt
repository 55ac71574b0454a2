/*
 * Adapts RealmsShellScreen.joinWithCode into a () -> Unit callback bound to one screen.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class JoinWithCodeAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.joinWithCode()
}
