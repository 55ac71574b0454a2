package org.melmevik.polyplus.client.gui

/**
 * Zero-argument callback that calls receiver.cancelLogin to abort a pending Microsoft sign-in.
 */
private class CancelLoginAction(private val receiver: AccountActions) : Function0<Unit> { override fun invoke() { receiver.cancelLogin() } }
