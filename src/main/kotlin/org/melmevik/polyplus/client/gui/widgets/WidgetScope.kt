/*
 * Services a host gives widgets: surface, width, motion preference, and actions to open screens,
 * close, or customize.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.unit.Dp
import net.minecraft.client.gui.screens.Screen

interface WidgetScope {
    val surface: WidgetSurface
    val width: Dp
    val reducedMotion: Boolean
    fun openScreen(factory: (Screen) -> Screen)
    fun closeHost()
    fun openCustomize()
}
