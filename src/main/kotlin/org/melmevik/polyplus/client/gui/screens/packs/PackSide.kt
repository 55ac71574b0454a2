package org.melmevik.polyplus.client.gui.screens.packs

/** Which side of the dual-list editor a tile lives on. */
enum class PackSide { Available, Selected }
