package org.melmevik.polyplus.client.gui

/**
 * Zero-argument callback forwarding to receiver.openOfflineEntry, which clears errors first.
 */
private class OpenOfflineEntryAction(private val receiver: AccountActions) : Function0<Unit> { override fun invoke() { receiver.openOfflineEntry() } }
