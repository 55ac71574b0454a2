// Stand-in for OneConfig's window focus events (the maker's library, not served).
package org.melmevik.oneconfig.api.event.v1.events

sealed class WindowFocusEvent : Event {
    object Gained : WindowFocusEvent()
    object Lost : WindowFocusEvent()
}
