// Stand-in for OneConfig's external UI sounds (the maker's library, not served): the sound pack
// folder oneconfig/sounds (in the game folder) that OneConfig keeps its UI sound files in, beside the
// game's resources. OneConfig fetches the files from its own servers, which this machine lacks, so none
// are fetched: a missing folder is made and the game's resources reload, so that the game finds the new
// pack. MixinExternalSounds wraps that reload, as Mixin merges it. OneConfig loads them as the game starts.
package org.melmevik.oneconfig.internal.ui.sound

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.mixin.compat.oneconfig.MixinExternalSounds

object ExternalSounds {
    /** Makes the sound pack folder when it is missing, then reloads the game's resources to find it. */
    @JvmStatic
    fun load() {
        val folder = FabricLoader.getInstance().gameDir.resolve("oneconfig/sounds/assets/oneconfig/sounds")
        if (Files.isDirectory(folder)) return
        Files.createDirectories(folder)
        MixinHandlers.callStatic(MixinExternalSounds::class.java, "polyplus\$reloadOnlySounds", Minecraft.getInstance(),
            Operation<CompletableFuture<Void>> { (it[0] as Minecraft).method_1521() })
    }
}
