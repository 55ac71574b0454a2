package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.polyplus.client.social.SocialErrors

/** Announces social errors as they are emitted. */
internal suspend fun announceSocialErrors() {
    // Suspends until the events flow completes or this coroutine is cancelled.
    SocialErrors.events.collect { A11y.announce(it) }
}
