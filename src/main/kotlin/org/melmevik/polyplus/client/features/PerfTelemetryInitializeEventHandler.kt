/*
 * Wraps a plain lambda as a OneConfig handler for the end-of-framebuffer-render event, so callers
 * need no subclass of their own.
 */
package org.melmevik.polyplus.client.features

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

class PerfTelemetryInitializeEventHandler(
    private val handler: (Event) -> Boolean
) : EventHandler<FramebufferRenderEvent.End>() {
    /**
     * Every delivered event goes to the lambda, and its Boolean becomes the result unchanged.
     */
    override fun handle(event: FramebufferRenderEvent.End): Boolean = handler(event)

    override fun getEventClass(): Class<FramebufferRenderEvent.End> = FramebufferRenderEvent.End::class.java
}
