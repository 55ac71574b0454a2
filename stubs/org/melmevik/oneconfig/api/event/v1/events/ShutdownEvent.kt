// Stand-in for OneConfig's shutdown event (the maker's library, not served); the stand-in launcher posts it as the game closes.
package org.melmevik.oneconfig.api.event.v1.events

object ShutdownEvent : Event
