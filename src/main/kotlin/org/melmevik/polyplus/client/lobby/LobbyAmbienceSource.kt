package org.melmevik.polyplus.client.lobby

import net.minecraft.sounds.SoundSource

/** Ambience plays on the UI source, so Minecraft's UI volume slider controls it. */
internal val AMBIENCE_SOURCE: SoundSource = SoundSource.UI

/** Lowest volume an ambience sound reports, so it never reaches exactly zero. */
private const val SILENT_FLOOR: Float = 0.0001f
