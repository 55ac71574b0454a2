package org.melmevik.polyplus.client.gui.lobbysocial

/// Where the social chrome draws: over a translucent glass surface,
/// or with no surface of its own.
enum class SocialSurface { Glass, None }
