/*
 * Broadcasts short notice strings to every current collector through a shared flow.
 */
package org.melmevik.polyplus.client.gui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Transient, user-readable notices from anywhere in the client. */
object SocialNotices {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun emit(message: String) {
        // Non-suspending; when the eight-slot buffer is full the notice is dropped and the result
        // ignored.
        _events.tryEmit(message)
    }
}
