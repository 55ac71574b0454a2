/*
 * Makes the same call as OpenAvailabilityDetailsAction, as a separate callback class bound to one
 * screen.
 */
package org.melmevik.polyplus.client.gui.screens.realms

private class OpenAvailabilityDetailsAltAction(
    private val screen: RealmsShellScreen,
) : () -> Unit {
    override fun invoke() = screen.openAvailabilityDetails()
}
