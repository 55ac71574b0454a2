package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path
import net.minecraft.class_8580
import net.minecraft.class_8621

/** Pack detector that yields each detected pack's path unchanged. */
class PackSessionImportDetector(parent: class_8580) :
    class_8621<Path>(parent) {
    /**
     * Both hooks return the path unchanged, so detected packs remain plain paths.
     */
    override fun method_52439(content: Path): Path = content
    override fun method_52438(content: Path): Path = content
}
