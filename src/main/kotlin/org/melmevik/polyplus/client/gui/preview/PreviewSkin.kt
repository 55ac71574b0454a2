package org.melmevik.polyplus.client.gui.preview

import net.minecraft.resources.Identifier

/**
 * Model plus the skin texture identifier used by a cosmetic preview.
 */
data class PreviewSkin(
    val texture: Identifier,
    val slim: Boolean,
)
