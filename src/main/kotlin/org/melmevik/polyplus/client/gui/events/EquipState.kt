package org.melmevik.polyplus.client.gui.events

/** progress of an equip action */
internal enum class EquipState { Idle, Working, Done }
