// Stand-in for OneConfig's Kotlin event-handler builders (the maker's library, not served). A
// handler lambda that gives a Boolean is removed once it gives true; eventHandlerZ always wants one.
package org.melmevik.oneconfig.api.event.v1

import kotlin.experimental.ExperimentalTypeInference
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

inline fun <reified E : Event> eventHandlerZ(crossinline handler: (E) -> Boolean): EventHandler<E> =
    object : EventHandler<E>() {
        override fun getEventClass(): Class<E> = E::class.java
        override fun handle(event: E): Boolean = handler(event)
    }

@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
@JvmName("eventHandlerBoolean")
inline fun <reified E : Event> eventHandler(crossinline handler: (E) -> Boolean): EventHandler<E> = eventHandlerZ(handler)

@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
inline fun <reified E : Event> eventHandler(crossinline handler: (E) -> Unit): EventHandler<E> =
    eventHandlerZ { event: E -> handler(event); false }
