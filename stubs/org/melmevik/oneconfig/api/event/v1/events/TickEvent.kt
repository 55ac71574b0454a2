// Stand-in for OneConfig's client tick events; the stand-in Minecraft posts them around each tick.
package org.melmevik.oneconfig.api.event.v1.events

sealed class TickEvent : Event {
    object Start : TickEvent()
    object End : TickEvent()
}
