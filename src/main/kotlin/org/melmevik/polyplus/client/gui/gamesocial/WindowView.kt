package org.melmevik.polyplus.client.gui.gamesocial

/** A right pane view. The right pane hosts one of these or, when null, stays empty. */
enum class WindowView { Party, Voice, World }
