/*
 * Adapts RealmsShellScreen.loadInvites into a no-argument callback that holds its screen.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class LoadInvitesAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.loadInvites()
}
