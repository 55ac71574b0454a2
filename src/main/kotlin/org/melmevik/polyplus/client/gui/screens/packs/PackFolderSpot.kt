/*
 * Records the on-screen rectangle of a folder row so that drops can be hit-tested against it.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.geometry.Rect

internal class PackFolderSpot(val path: String, val rect: Rect, val within: PackSide?)
