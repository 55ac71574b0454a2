// Stand-in for OneConfig's world events (the maker's library, not served); the stand-in Minecraft posts them as a world is joined and left.
package org.melmevik.oneconfig.api.event.v1.events

sealed class WorldEvent : Event {
    object Load : WorldEvent()
    object Unload : WorldEvent()
}
