package org.melmevik.polyplus.client.lobby

import net.minecraft.resources.Identifier

/** A bundled menu texture, registered with Minecraft's normal resource loader. */
class StartupArt internal constructor(
    val name: String,
    val height: Int,
    val width: Int,
) {
    /**
     * The id and the bundled file path come from the same [name], so they must match.
     */
    val id: Identifier = Identifier.fromNamespaceAndPath("polyplus", "startup/$name")
    val path: String = "/assets/polyplus/startup/$name.png"
}
