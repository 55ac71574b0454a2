package org.melmevik.polyplus.client.gui.screens.packs

/** Which side of the dual-list editor a tile lives on. */
internal enum class PackSide { Available, Selected }
