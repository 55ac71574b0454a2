package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.TextureFilteringMethod

/**
 * Mipmap, anisotropy and texture filtering values held for a Video settings session.
 */
class VideoSession(
    val mipmaps: Int,
    val anisotropy: Int,
    val filtering: TextureFilteringMethod,
)
