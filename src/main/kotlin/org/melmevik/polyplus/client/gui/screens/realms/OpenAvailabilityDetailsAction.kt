/*
 * Binds one screen's openAvailabilityDetails call as a () -> Unit callback.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class OpenAvailabilityDetailsAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.openAvailabilityDetails()
}
