// Stand-in for OneConfig's GL host of Compose content (the maker's library, not served): the game's GL frame
// is not rebuilt, so OneConfig's screens show in the launcher's window (OneConfigComposeScreen) and this host
// holds nothing; the listed MixinGlHost adds nothing to it.
package org.melmevik.oneconfig.internal.ui.compose

class GlHost
