package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey

/** One door the board lays out: its slot key, its day, and its drawn look. */
data class BoardDoor(
    val key: SlotKey,
    val day: Int,
    val look: DoorLook,
    /** Outstanding tasks; 0 = fully complete. */
    val tasks: Int = 0,
)
