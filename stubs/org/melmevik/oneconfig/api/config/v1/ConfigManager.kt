// Stand-in for OneConfig's config manager (the maker's library, not served): the active profile's
// folder is OneConfig/ in the game's config folder.
package org.melmevik.oneconfig.api.config.v1

import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

object ConfigManager {
    class Profile(val folder: Path)

    @JvmStatic
    fun active(): Profile = Profile(FabricLoader.getInstance().configDir.resolve("OneConfig"))
}
