@file:JvmName("LobbyCompatKt")

package org.melmevik.polyplus.client.lobby

import net.minecraft.class_5539

/** The lowest block Y of the height accessor. */
val class_5539.minY: Int get() = this.method_31607()

val class_5539.minSectionY: Int get() = this.method_32891()

/**
 * Subtracting one makes this an inclusive bound, e.g. 20 becomes 19, so minSectionY..maxSectionY
 * visits each section once.
 */
val class_5539.maxSectionY: Int get() = this.method_31597() - 1
