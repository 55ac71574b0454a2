// Stand-in for OneConfig's resource reload event (the maker's library, not served): posted when the game has
// reloaded its resources; the stand-in host loads them once and never reloads, so nothing posts it.
package org.melmevik.oneconfig.api.event.v1.events

object ResourceFinishedLoading : Event
