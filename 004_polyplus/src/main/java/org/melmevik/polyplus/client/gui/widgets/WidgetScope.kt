/*
 * Gives each widget its surface, width and motion setting, plus actions for opening screens,
 * closing its host or customizing.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.unit.Dp
import net.minecraft.unmapped.C_85740840

internal interface WidgetScope {
    val surface: WidgetSurface
    val width: Dp
    val reducedMotion: Boolean
    fun openScreen(factory: (C_85740840?) -> C_85740840?)
    fun closeHost()
    fun openCustomize()
}
