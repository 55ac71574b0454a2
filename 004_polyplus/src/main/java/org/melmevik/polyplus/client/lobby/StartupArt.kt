package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_22168528

/** An image from the mod's startup assets, with its pixel size. */
class StartupArt internal constructor(val name: String, val height: Int, val width: Int) {
    /**
     * Both the id and the path are built from name, so it must match the image file under the
     * startup assets.
     */
    val id = C_22168528("polyplus", "startup/$name")
    val path = "/assets/polyplus/startup/$name.png"
}
