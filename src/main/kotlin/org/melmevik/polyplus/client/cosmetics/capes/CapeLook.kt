/*
 * Lists the outcomes a cape resolve can settle on. Only Texture carries data: a texture id and a
 * raw flag that defaults to false.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import net.minecraft.class_2960

/** How a player's cape ends up being shown. */
sealed interface CapeLook {
    data class Texture(val id: class_2960, val raw: Boolean = false) : CapeLook
    data object Below : CapeLook
    data object Vanilla : CapeLook
    data object Drawn : CapeLook
    data object Bare : CapeLook
    data object None : CapeLook
}
