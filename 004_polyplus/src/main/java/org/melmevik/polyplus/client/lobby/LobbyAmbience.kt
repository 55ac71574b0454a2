package org.melmevik.polyplus.client.lobby

// lowest volume an ambience sound is given
private const val SILENT_FLOOR = 0.0001f
