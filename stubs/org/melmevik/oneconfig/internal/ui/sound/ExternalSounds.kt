// Stand-in for OneConfig's external UI sounds (the maker's library, not served): the sound pack
// folder oneconfig/sounds that OneConfig keeps its UI sound files in, beside the game's resources.
// OneConfig fetches the files from its own servers, which this machine lacks, so none are fetched:
// a missing folder is made and the game's resources reload, so that the game finds the new pack.
package org.melmevik.oneconfig.internal.ui.sound

import java.nio.file.Files
import java.nio.file.Paths
import net.minecraft.client.Minecraft

object ExternalSounds {
    /** Makes the sound pack folder when it is missing, then reloads the game's resources to find it. */
    @JvmStatic
    fun load() {
        val folder = Paths.get("oneconfig", "sounds", "assets", "oneconfig", "sounds")
        if (Files.isDirectory(folder)) return
        Files.createDirectories(folder)
        Minecraft.getInstance().method_1521()
    }
}
