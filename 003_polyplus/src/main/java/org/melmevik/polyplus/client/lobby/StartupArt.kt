package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2960

/** A bundled PNG and its pixel size. */
class StartupArt(val name: String, val height: Int, val width: Int) {
    /**
     * Resolves in the polyplus namespace under startup/.
     */
    val id: class_2960 = class_2960.method_60655("polyplus", "startup/$name")
    val path = "/assets/polyplus/startup/$name.png"
}
