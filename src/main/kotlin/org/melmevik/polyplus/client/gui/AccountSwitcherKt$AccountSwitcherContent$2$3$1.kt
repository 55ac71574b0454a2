package org.melmevik.polyplus.client.gui

/**
 * One-argument callback passing the entered name straight to receiver.addOffline.
 */
private class AddOfflineAction(private val receiver: AccountActions) : Function1<String, Unit> { override fun invoke(name: String) { receiver.addOffline(name) } }
