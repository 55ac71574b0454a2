// Stand-in for OneConfig's config manager (the maker's library, not served): the registered config
// trees, listeners told of each new one, and the active profile, whose folder is OneConfig/ in the
// game's config folder.
package org.melmevik.oneconfig.api.config.v1

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.loader.api.FabricLoader

object ConfigManager {
    private val trees = CopyOnWriteArrayList<Tree>()
    private val listeners = CopyOnWriteArrayList<(Tree) -> Unit>()

    object Profile {
        val folder: Path get() = FabricLoader.getInstance().configDir.resolve("OneConfig")

        fun trees(): Collection<Tree> = trees

        /** Writes the tree's config file. */
        fun save(tree: Tree) = tree.saver()

        /** Writes the config file of the tree registered as [id]. */
        fun save(id: String) = trees.firstOrNull { it.id == id }?.let(::save)
    }

    @JvmStatic
    fun active(): Profile = Profile

    /** Called by each Config as it is created. */
    @JvmStatic
    fun register(tree: Tree) {
        trees.add(tree)
        listeners.forEach { it(tree) }
    }

    @JvmStatic
    fun addTreeRegistrationListener(listener: (Tree) -> Unit) {
        listeners.add(listener)
    }
}
