// Stand-in for OneConfig's config registry (internals, not served): the loaded config trees by id,
// and a revision that moves as configs load.
package org.melmevik.oneconfig.internal.ui.api

import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree

object ConfigRegistry {
    val revision: Int get() = ConfigManager.active().trees().size

    fun findTree(id: String): Tree? = ConfigManager.active().trees().firstOrNull { it.id == id }
}
