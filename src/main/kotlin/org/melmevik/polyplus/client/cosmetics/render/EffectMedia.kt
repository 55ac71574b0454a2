/*
 * Turns a cosmetic's manifest and asset data into the sound refs, vanilla emitter ids and texture
 * ids that effect rendering uses. sounds registers bundled audio in CosmeticSoundLibrary under
 * keys built from the manifest identity and entry index. releaser returns a cleanup that releases
 * those same keys. upload copies each effect texture out of the asset and registers it under an id
 * built from name and index.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.google.gson.JsonObject
import java.lang.ref.Cleaner
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.assets.CosmeticBundles
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures

/** Sounds, emitter particle ids and effect textures of a cosmetic's volumetric effect. */
object EffectMedia {
    /**
     * Resolves a manifest's effects/sounds into per-sound refs. Each entry carries either a vanilla id or,
     * without one, the asset's i-th sound bytes; entries with neither resolve to null.
     */
    fun sounds(asset: CosmeticAsset?, meta: JsonObject?): Array<CosmeticSoundRef?> {
        val list = meta?.let { CosmeticBundles.array(it, "effects", "sounds") } ?: return emptyArray()
        val identity = meta.get("identity")?.asString ?: ""
        // The result is 1:1 with the manifest list, so entry i also reads the asset's i-th sound;
        // null entries keep positions aligned.
        return Array(list.size()) { i ->
            val e = list[i]?.takeIf { it.isJsonObject }?.asJsonObject
            when {
                e == null -> null
                else -> {
                    val vanilla = e.get("vanilla")?.takeIf { it.isJsonPrimitive }?.asString
                    // Bundled bytes are read only when there is no vanilla id, and an empty byte
                    // array counts as absent.
                    val ogg = if (vanilla == null) asset?.sound(i)?.takeIf { it.isNotEmpty() }
                    else null
                    when {
                        vanilla != null -> CosmeticSoundRef(vanilla, null)
                        // Bundled bytes: registered under a per-cosmetic key so [releaser] can free it.
                        ogg != null -> CosmeticSoundRef(null, CosmeticSoundLibrary.register("${identity}_$i", ogg), "${identity}_$i")
                        else -> null
                    }
                }
            }
        }
    }

    /** Releases the library entries of the cosmetic's bundled sounds. */
    fun releaser(sounds: Array<CosmeticSoundRef?>): Runnable = Runnable {
        for (s in sounds) s?.key?.let(CosmeticSoundLibrary::release)
    }

    /** The `emitter_vanilla` array from the `effects` bundle: one string (or null) per entry. */
    fun vanilla(meta: JsonObject?): Array<String?> {
        val list = meta?.let { CosmeticBundles.array(it, "effects", "emitter_vanilla") } ?: return emptyArray()
        return Array(list.size()) { i -> list[i]?.takeIf { it.isJsonPrimitive }?.asString }
    }

    /**
     * Registers an asset's effect textures and returns their ids, 1:1 with the texture index.
     */
    fun upload(asset: CosmeticAsset, name: String): List<class_2960> {
        val count = asset.effectTextureCount()
        val ids = ArrayList<class_2960>(count)
        for (j in 0 until count) {
            // The first two entries of info receive width and height; the returned size sets the
            // byte buffer's length.
            val info = IntArray(3)
            val size = asset.effectTextureInfo(j, info)
            val bytes = ByteArray(size)
            asset.effectTexture(j, bytes)
            val w = info[0].coerceAtLeast(1)
            val h = info[1].coerceAtLeast(1)
            // Pixel data of the wrong size falls back to a blank texture of the reported dimensions.
            val pixels = if (bytes.size == w * h * 4) bytes else ByteArray(w * h * 4)
            ids += RemoteTextures.registerPixels(
                class_2960.method_60655("polyplus", "$name/effect_$j"), w, h, pixels,
            )
        }
        return ids
    }

    // One shared cleaner for effect media.
    val CLEANER: Cleaner = Cleaner.create()
}
