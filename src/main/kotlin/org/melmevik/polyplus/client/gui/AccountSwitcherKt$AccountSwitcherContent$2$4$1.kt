package org.melmevik.polyplus.client.gui

/**
 * Zero-argument callback that calls receiver.cancelOfflineEntry, closing the editor without adding
 * anything.
 */
private class CancelOfflineEntryAction(private val receiver: AccountActions) : Function0<Unit> { override fun invoke() { receiver.cancelOfflineEntry() } }
