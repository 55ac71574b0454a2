/*
 * A PauseWidget that also exposes a mutable Boolean property, read and set through toggle.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.reflect.KMutableProperty0
import org.melmevik.polyplus.api.pause.PauseWidget

interface BuiltInPauseWidget : PauseWidget {
    val toggle: KMutableProperty0<Boolean>
}
