package org.melmevik.polyplus.client.lobby

/** The states the door can be shown in. */
enum class DoorLook { CLOSED, READY, TASKS, NOTE, OPEN, MISSED }
