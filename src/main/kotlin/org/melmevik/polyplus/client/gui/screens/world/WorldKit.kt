/*
 * Fixed Compose dp measures for content width, gaps, and card and tile corner radii.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.ui.unit.dp

object WorldKit {
    val ContentWidth = 880.dp
    val Gap = 12.dp
    val SectionGap = 22.dp
    val CardRadius = 14.dp
    val TileRadius = 12.dp
}
