// Stand-in for OneConfig's raw mouse button event (the maker's library, not served): GLFW button,
// action (0 release, 1 press) and modifier bits.
package org.melmevik.oneconfig.api.event.v1.events

data class MouseInputEvent(val button: Int, val action: Int, val mods: Int) : Event
