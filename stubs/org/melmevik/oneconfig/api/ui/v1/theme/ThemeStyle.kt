// Stand-in for OneConfig's theme style (the maker's library, not served): how a theme draws its
// surfaces: frosted panels, liquid glass or Minecraft's pixel look.
package org.melmevik.oneconfig.api.ui.v1.theme

enum class ThemeStyle { Frosted, Glass, Pixel }
