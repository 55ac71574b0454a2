// Stand-in for Cloth Config's (AutoConfig's) JSON serializer (another mod, not served): a mod's config of
// [type] kept as <config>/<name>.json. Reading a missing file gives the config's defaults and writes them;
// reading an existing one hands Gson's read to the listed MixinGsonConfigSerializer's wrap, as the merged
// class does.
package me.shedaniel.autoconfig.serializer

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.Reader
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.clothconfig.MixinGsonConfigSerializer

class GsonConfigSerializer<T : Any>(name: String, private val type: Class<T>) {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val file = FabricLoader.getInstance().configDir.resolve("$name.json")

    fun serialize(config: T) {
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { gson.toJson(config, it) }
    }

    fun deserialize(): T {
        if (!Files.exists(file)) return type.getDeclaredConstructor().newInstance().also(::serialize)
        val read = Operation<Any?> { args -> (args[0] as Gson).fromJson(args[1] as Reader, args[2] as Class<*>) }
        return Files.newBufferedReader(file).use { type.cast(MixinHandlers.call(MixinGsonConfigSerializer(), "polyplus\$defaultsForEmptyFile", gson, it, type, read)) }
    }
}
