// Stand-in for OneConfig's event bus (the maker's library, not served): posts an event to every
// registered handler of its class, dropping handlers that report they are done. The listed
// MixinEventManager's head hook runs first in post (it may cancel the event).
package org.melmevik.oneconfig.api.event.v1

import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.mixin.compat.oneconfig.MixinEventManager
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object EventManager {
    private val handlers = CopyOnWriteArrayList<EventHandler<*>>()

    @JvmStatic
    fun register(handler: EventHandler<*>) {
        handlers.add(handler)
    }

    @JvmStatic
    fun unregister(handler: EventHandler<*>) {
        handlers.remove(handler)
    }

    @JvmStatic
    fun post(event: Event) {
        val head = CallbackInfo("post", true)
        MixinHandlers.call(MixinEventManager(), "polyplus\$hideSceneLevels", event, head)
        if (head.isCancelled) return
        for (handler in handlers) {
            if (!handler.getEventClass().isInstance(event)) continue
            @Suppress("UNCHECKED_CAST")
            if ((handler as EventHandler<Event>).handle(event)) handlers.remove(handler)
        }
    }
}
