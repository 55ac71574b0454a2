// Stand-in for Minecraft's Blaze3D platform helpers (host class, not rebuilt): opening a folder in
// the system's file manager.
package com.mojang.blaze3d

import java.nio.file.Path
import net.minecraft.util.Util

object Blaze3D {
    @JvmStatic
    fun openPath(path: Path) = Util.getPlatform().openPath(path)
}
