/*
 * Invoking this object calls consentGiven on the AccountsPanelState given at construction.
 */
package org.melmevik.polyplus.client.gui

internal class AccountsPanelConsentGiven(
    private val receiver: AccountsPanelState,
) : Function0<Unit> by receiver::consentGiven
