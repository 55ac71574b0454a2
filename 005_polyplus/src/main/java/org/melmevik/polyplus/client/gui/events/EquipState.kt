package org.melmevik.polyplus.client.gui.events

/** progress of an equip action */
private enum class EquipState { Idle, Working, Done }
