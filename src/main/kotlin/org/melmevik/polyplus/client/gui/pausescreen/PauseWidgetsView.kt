package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.api.pause.PauseWidget

/**
 * Groups the pause-screen widgets; panels defaults to empty so callers may leave it out.
 */
data class PauseWidgetsView(
    val builtIns: List<PauseWidget>,
    val added: List<PauseWidget>,
    val addable: List<PauseWidget>,
    val panels: List<PauseWidget> = emptyList(),
) {
    /** True when there are no built-in, added or addable widgets; [panels] are not counted. */
    val empty: Boolean get() = builtIns.isEmpty() && added.isEmpty() && addable.isEmpty()
}
