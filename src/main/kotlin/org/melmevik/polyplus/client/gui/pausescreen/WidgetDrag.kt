package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.oneconfig.api.ui.v1.components.ReorderState
import org.melmevik.polyplus.api.pause.PauseWidget

/** One pause strip's drag-reorder: the reorder gesture [state] and the widgets as [shown] mid-drag. */
internal class WidgetDrag(val state: ReorderState, val shown: List<PauseWidget>)
