package org.melmevik.polyplus.client.gui.lobbysocial

/**
 * How a selectable row's background lights up.
 *
 * [Fill] fills the row background.
 *
 * [Hairline] draws a thin ring instead.
 */
enum class SocialSelection { Fill, Hairline }
