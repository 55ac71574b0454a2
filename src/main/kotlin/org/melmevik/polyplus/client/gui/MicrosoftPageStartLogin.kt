/*
 * Invoking this object calls startLogin on the AccountsPanelState given at construction.
 */
package org.melmevik.polyplus.client.gui

internal class MicrosoftPageStartLogin(
    private val receiver: AccountsPanelState,
) : Function0<Unit> by receiver::startLogin
