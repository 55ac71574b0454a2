/*
 * Wraps a lambda as an EventHandler for FramebufferRenderEvent.End, passing each event to the
 * lambda and returning its Boolean result unchanged.
 */
package org.melmevik.polyplus.client.network.p2p

import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

internal class LaunchInviteEventHandler(
	private val handler: (FramebufferRenderEvent.End) -> Boolean,
) : EventHandler<FramebufferRenderEvent.End>() {
	/**
	 * The handler accepts only FramebufferRenderEvent.End, the class getEventClass reports.
	 */
	override fun handle(event: FramebufferRenderEvent.End): Boolean = handler(event)

	/**
	 * Names the same class as the parameter type of handle.
	 */
	override fun getEventClass(): Class<FramebufferRenderEvent.End> = FramebufferRenderEvent.End::class.java
}
