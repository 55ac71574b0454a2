// Stand-in for OneConfig's UI sounds (the maker's library, not served): the sounds a control asks
// for. The stand-in host plays no UI sounds, so playing one does nothing.
package org.melmevik.oneconfig.api.ui.v1.components

enum class UiSound { HudDragStart, HudDragEnd }

fun playUiSound(sound: UiSound) {}
