package org.melmevik.polyplus.client.events

// identifies a slot together with the event it belongs to
data class SlotKey(val eventId: Int, val slot: String)
