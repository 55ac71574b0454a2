/*
 * Turns Bedrock geometry and animation JSON into model data. parse finds the geometry object in
 * one of three layouts, reads the texture size and every bone with its cubes and north face, and
 * builds a PropGeometry. lengths separately maps animation names to their lengths.
 */
package org.melmevik.polyplus.client.lobby

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.joml.Vector3f
import org.melmevik.polyplus.client.utils.optionalArray
import org.melmevik.polyplus.client.utils.optionalFloat
import org.melmevik.polyplus.client.utils.optionalInt
import org.melmevik.polyplus.client.utils.optionalObject
import org.melmevik.polyplus.client.utils.optionalString
import org.melmevik.polyplus.client.utils.toVec2
import org.melmevik.polyplus.client.utils.toVec3

object PropGeometryParser {
    private const val DEFAULT_TEXTURE_SIZE = 64

    fun parse(root: JsonObject): PropGeometry {
        val geo = geometry(root)
        val description = geo.optionalObject("description")
        val bones = mutableMapOf<String, PropBone>()
        // Bones are keyed by name, so a later bone with a duplicate name replaces the earlier one.
        for (elem in geo.optionalArray("bones")) {
            val bone = bone(elem.asJsonObject)
            bones[bone.name] = bone
        }
        return PropGeometry(
            textureWidth = description.optionalInt("texture_width", DEFAULT_TEXTURE_SIZE),
            textureHeight = description.optionalInt("texture_height", DEFAULT_TEXTURE_SIZE),
            bones = bones,
        )
    }

    /** animation name -> animation_length seconds. */
    fun lengths(root: JsonObject): Map<String, Double> {
        val animations = root.optionalObject("animations")
        // Each entry of animations becomes name to animation_length, widened from float to double.
        return animations.entrySet().associate { (name, anim) ->
            name to anim.optionalFloat("animation_length").toDouble()
        }
    }

    /**
     * Tries the minecraft:geometry array (first entry), then the first key starting with
     * geometry., then a root that holds bones itself; anything else throws IllegalStateException.
     */
    private fun geometry(root: JsonObject): JsonObject {
        root.get("minecraft:geometry")?.let { el ->
            if (el.isJsonArray && el.asJsonArray.size() > 0) return el.asJsonArray[0].asJsonObject
        }
        val legacy = root.entrySet().firstOrNull { it.key.startsWith("geometry.") }?.value
        if (legacy != null && legacy.isJsonObject) return legacy.asJsonObject
        if (root.has("bones")) return root
        error("Unrecognized geometry format")
    }

    private fun bone(obj: JsonObject): PropBone = PropBone(
        obj.optionalString("name"),
        obj.optionalString("parent"),
        obj.optionalArray("pivot").toVec3(),
        obj.optionalArray("rotation").toVec3(),
        obj.getAsJsonArray("cubes")?.map { cube(it.asJsonObject) } ?: emptyList(),
    )

    private fun cube(obj: JsonObject): PropCube = PropCube(
        obj.optionalArray("origin").toVec3(),
        obj.optionalArray("size").toVec3(Vector3f(1f, 1f, 1f)),
        obj.optionalFloat("inflate"),
        if (obj.has("pivot")) obj.getAsJsonArray("pivot").toVec3() else null,
        obj.optionalArray("rotation").toVec3(),
        // Read the "north" face descriptor.
        north(obj.get("uv")),
    )

    private fun north(uv: JsonElement?): PropFace? {
        // A missing or non-object uv or north entry yields null rather than an error.
        if (uv == null || !uv.isJsonObject) return null
        val north = uv.asJsonObject.get("north") ?: return null
        if (!north.isJsonObject) return null
        return PropFace(
            north.optionalArray("uv").toVec2(),
            north.optionalArray("uv_size").toVec2(),
        )
    }
}
