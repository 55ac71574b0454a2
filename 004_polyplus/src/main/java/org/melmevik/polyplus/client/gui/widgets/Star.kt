/*
 * Places one star at an offset with a scale factor.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.geometry.Offset

internal class Star(val at: Offset, val scale: Float)
