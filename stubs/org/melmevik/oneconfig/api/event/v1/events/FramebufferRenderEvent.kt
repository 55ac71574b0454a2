// Stand-in for OneConfig's frame events; the launcher's window posts End after each frame it draws.
package org.melmevik.oneconfig.api.event.v1.events

sealed class FramebufferRenderEvent : Event {
    object End : FramebufferRenderEvent()
}
