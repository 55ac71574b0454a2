package org.melmevik.polyplus.client.cosmetics.capes

import net.minecraft.class_2960

/** One cape owned through a cape source. */
data class OwnedCape(
    val provider: CapeProvider,
    val id: String,
    val name: String,
    val equipped: Boolean,
    val texture: class_2960?,
)
