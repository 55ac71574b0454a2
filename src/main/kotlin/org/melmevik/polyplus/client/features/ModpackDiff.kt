package org.melmevik.polyplus.client.features

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer

/** The installed mods as files, for comparing them with lists of known mods. */
object ModpackDiff {
    /** Each loaded mod that came from a jar, with that jar. */
    @JvmStatic
    fun modJars(): List<Pair<ModContainer, Path>> =
        FabricLoader.getInstance().allMods.flatMap { mod ->
            mod.origin.paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".jar") }
                .map { mod to it }
        }

    /** The installed modpack's version (PolyPlus's own, as the loader has it); null when the loader doesn't know it. */
    @JvmStatic
    val installedVersion: String?
        get() = FabricLoader.getInstance().getModContainer("polyplus").map { it.metadata.version.friendlyString }.orElse(null)

    /** The file's sha1, in lower-case hex. */
    @JvmStatic
    fun sha1(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }
}
