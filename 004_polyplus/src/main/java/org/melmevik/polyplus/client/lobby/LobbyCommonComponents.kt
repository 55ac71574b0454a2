/*
 * Shared chat components: an empty literal plus translatable cancel and proceed labels, built once
 * and reused.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.oneconfig.internal.legacy.chat.Component

object LobbyCommonComponents {
    val EMPTY: Component = Component.literal("")
    val GUI_CANCEL: Component = Component.translatable("gui.cancel")
    val GUI_PROCEED: Component = Component.translatable("gui.proceed")
}
