// Stand-in for OneConfig's event handler (the maker's library, not served): handles one event
// class; a handler whose handle returns true is removed.
package org.melmevik.oneconfig.api.event.v1.invoke

import java.lang.reflect.ParameterizedType
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.Event

abstract class EventHandler<E : Event> {
    /** The event class handled; by default the type argument the subclass gives. */
    @Suppress("UNCHECKED_CAST")
    open fun getEventClass(): Class<E> {
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return (if (type is ParameterizedType) type.rawType else type) as Class<E>
    }

    /** Returns true when the handler is done and should be removed. */
    abstract fun handle(event: E): Boolean

    fun register(): EventHandler<E> = apply { EventManager.register(this) }

    fun unregister() = EventManager.unregister(this)
}
