package org.melmevik.polyplus.compat

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.fieldValue

/** Installs the mods [ids] as their fabric.mod.json files would (the loader lists them), for the tests. */
internal fun install(vararg ids: String) = ids.forEach { FabricLoader.getInstance().addMod(ModContainer(ModMetadata(it, it, "1.0.0"))) }

internal fun uninstall(vararg ids: String) {
    @Suppress("UNCHECKED_CAST")
    val mods = FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(FabricLoader.getInstance()) as MutableMap<String, *>
    ids.forEach(mods::remove)
}

/**
 * Marks [owner]'s lazily read [properties] unread again, each to be read by its own initializer next: a compat object
 * reads the other mod once, and an earlier test (the lobby, the wardrobe) may have read it before the mod was installed.
 */
internal fun readAgain(owner: Any, vararg properties: String) {
    val unread = lazy { }.fieldValue("_value")
    for (property in properties) {
        val read = owner.javaClass.getDeclaredField("$property\$delegate").apply { isAccessible = true }.get(owner) as Lazy<*>
        val initializer = owner.javaClass.getDeclaredMethod("${property}_delegate\$lambda\$0").apply { isAccessible = true }
        read.field("initializer", { initializer.invoke(null) })
        read.field("_value", unread)
    }
}
