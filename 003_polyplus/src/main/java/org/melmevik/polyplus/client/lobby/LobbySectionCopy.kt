/*
 * Pairs a section at height y with its blockLight and skyLight data, either of which may be null.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2804
import net.minecraft.class_2826

class LobbySectionCopy(
    val y: Int,
    val section: class_2826,
    val blockLight: class_2804?,
    val skyLight: class_2804?,
)
