// Stand-in for OneConfig's HUD font choice: Minecraft's own font, or the UI font.
package org.melmevik.oneconfig.api.hud.v1

enum class Font { Minecraft, Poppins }
