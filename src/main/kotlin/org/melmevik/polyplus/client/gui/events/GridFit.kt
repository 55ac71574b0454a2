/*
 * Holds a grid's column count and cell size in Dp.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.ui.unit.Dp

class GridFit(val columns: Int, val cell: Dp)
