// Stand-in for OneConfig's Kotlin event-handler builders (the maker's library, not served). A
// handler lambda that gives true is removed; any other result (Unit, false) keeps it registered.
package org.melmevik.oneconfig.api.event.v1

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

inline fun <reified E : Event> eventHandlerZ(crossinline handler: (E) -> Boolean): EventHandler<E> =
    object : EventHandler<E>() {
        override fun getEventClass(): Class<E> = E::class.java
        override fun handle(event: E): Boolean = handler(event)
    }

inline fun <reified E : Event> eventHandler(crossinline handler: (E) -> Any?): EventHandler<E> =
    eventHandlerZ { event: E -> handler(event) == true }
