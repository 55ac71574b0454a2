package org.melmevik.polyplus.client.lobby

import net.minecraft.class_3419

/**
 * The source category every [AmbienceSound] is built with.
 */
internal val AMBIENCE_SOURCE = class_3419.field_61058

/** Lowest volume an ambience sound reports. */
private const val SILENT_FLOOR = 0.0001F
