package org.melmevik.polyplus.client.gui

/**
 * Zero-argument callback that calls addMicrosoft on the wrapped AccountActions.
 */
private class AddMicrosoftAction(private val receiver: AccountActions) : Function0<Unit> { override fun invoke() { receiver.addMicrosoft() } }
