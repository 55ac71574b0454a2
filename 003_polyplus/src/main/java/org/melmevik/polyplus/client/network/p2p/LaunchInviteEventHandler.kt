package org.melmevik.polyplus.client.network.p2p

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

private class LaunchInviteEventHandler(
	private val handler: (FramebufferRenderEvent.End) -> Boolean,
) : EventHandler<FramebufferRenderEvent.End>() {
	/**
	 * Unchecked cast: the handler accepts only FramebufferRenderEvent.End, the class getEventClass
	 * reports.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun handle(event: Event): Boolean =
		(handler as (Event) -> Boolean)(event)

	override fun getEventClass(): Class<FramebufferRenderEvent.End> = FramebufferRenderEvent.End::class.java
}
