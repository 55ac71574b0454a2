// Stand-in for OneConfig's raw key event (the maker's library, not served): GLFW key, scancode,
// action (0 release, 1 press, 2 repeat) and modifier bits.
package org.melmevik.oneconfig.api.event.v1.events

data class KeyInputEvent(val key: Int, val scancode: Int, val action: Int, val mods: Int) : Event
