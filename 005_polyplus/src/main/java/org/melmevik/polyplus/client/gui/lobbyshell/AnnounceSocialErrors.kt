package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.design.ui.a11y.A11y
import org.melmevik.polyplus.client.social.SocialErrors

// narrate social failures through the accessibility announcer
internal suspend fun announceSocialErrors() =
    SocialErrors.events.collect { A11y.announce(it) }
