package org.melmevik.polyplus.client.cosmetics.assets

import java.io.IOException
import java.nio.file.Path
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.cosmetics.render.CosmeticScene
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * Parses an unpacked bundle into an [AttachedCosmetic] on one slot: its scene from the bundle
 * ([CosmeticBundles]), its main texture (the first PNG by path that isn't a glow map) registered as
 * polyplus:[baseId]/[revision]'s tag.
 */
internal object AttachedCosmeticParser {
    /** A parse not yet in use: [publish] hands the cosmetic on, [discard] frees it when it won't be. */
    class Parsed(val cosmetic: AttachedCosmetic) {
        fun publish(): AttachedCosmetic = cosmetic

        fun discard() = cosmetic.scene.close()
    }

    /** Null when the bundle isn't one the renderer serves (no manifest, rejected) or its texture can't be read. */
    fun parse(id: Int, sceneRoot: Path, slot: BodySlot, contentHash: String?, baseId: String, revision: CosmeticRevision): Parsed? {
        val worn = CosmeticBundles.parseWorn(id, contentHash, sceneRoot) as? CosmeticBundles.Worn.Loaded ?: return null
        val texture = Identifier.fromNamespaceAndPath("polyplus", "$baseId/${revision.tag}")
        val file = sceneRoot.toFile().walk()
            .filter { it.isFile && it.name.endsWith(".png") && !it.name.endsWith("_glow.png") }
            .minByOrNull { it.invariantSeparatorsPath }
        try {
            if (file != null && !RemoteTextures.isRegistered(texture)) RemoteTextures.register(texture, file.toPath())
        } catch (e: IOException) {
            worn.parsed.asset.close()
            return null
        }
        val scene = CosmeticScene(worn.parsed, slot, 1f)
        return Parsed(AttachedCosmetic(Identifier.fromNamespaceAndPath("polyplus", baseId), id, slot, texture, scene, 0))
    }
}
