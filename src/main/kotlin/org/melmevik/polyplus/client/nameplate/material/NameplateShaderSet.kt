/*
 * Turns the emitter's JSON into an immutable shader set, dropping whatever has the wrong shape
 * instead of failing. parse checks the root and its "shaders" array, shader builds each entry with
 * defaults for optional fields, and sampler and loose build that entry's nested arrays. The string
 * and int helpers give null for absent or non-primitive values, which drives every skip and
 * default.
 */
package org.melmevik.polyplus.client.nameplate.material

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Shader set parsed from the emitter's JSON. [materialCount] is one past the highest
 *  material index (0 when there are no shaders); [dialect] is the version the sources
 *  are written for. */
class NameplateShaderSet(val dialect: Int, val shaders: List<NameplateShader>) {

    /**
     * Gaps still count: materials 0 and 3 give 4, so callers can size per-material tables from
     * this.
     */
    val materialCount: Int = (shaders.maxOfOrNull { it.material } ?: -1) + 1

    /** Deduplicated texture names of every sampler that isn't a bundle texture, in first-seen order. */
    fun gameTextures(): List<String> = shaders
        .flatMap { it.samplers.asIterable() }
        .mapNotNull { sampler -> if (sampler.kind == 0) null else sampler.texture }
        .distinct()

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Parse the emitter's JSON. A root that isn't an object, or one without a "shaders"
         *  array, gives an empty set; shader entries that aren't objects or lack a key or
         *  material are skipped. */
        fun parse(dialect: Int, json: String): NameplateShaderSet {
            val root = JSON.parseToJsonElement(json) as? JsonObject
                ?: return NameplateShaderSet(dialect, emptyList())
            val array = root["shaders"] as? JsonArray ?: return NameplateShaderSet(dialect, emptyList())
            return NameplateShaderSet(
                dialect,
                array.mapNotNull { (it as? JsonObject)?.let { o -> shader(o) } },
            )
        }

        private fun shader(o: JsonObject): NameplateShader? {
            val key = o.string("key") ?: return null
            val material = o.int("material") ?: return null
            // A missing samplers array means no samplers, and a bad sampler entry is dropped
            // without rejecting the shader.
            val samplers = (o["samplers"] as? JsonArray)
                ?.mapNotNull { sampler(it as? JsonObject) } ?: emptyList()
            val loose = (o["loose_uniforms"] as? JsonArray)
                ?.mapNotNull { loose(it as? JsonObject) } ?: emptyList()
            // Any element in "unsupported", whatever its content, marks the shader unsupported.
            val unsupported = (o["unsupported"] as? JsonArray)?.isNotEmpty() == true
            // Only the exact blend string "additive" sets additive. A sampler of unknown kind (-1)
            // also clears supported, while a shader with no samplers stays supported.
            return NameplateShader(
                key = key,
                material = material,
                vertex = o.string("vertex") ?: "",
                fragment = o.string("fragment") ?: "",
                samplers = samplers.toTypedArray(),
                uniformWords = o.int("uniform_words") ?: 0,
                additive = o.string("blend") == "additive",
                depthPrepass = (o["depth_prepass"] as? JsonPrimitive)?.booleanOrNull == true,
                loose = loose.toTypedArray(),
                supported = !unsupported && samplers.all { it.kind >= 0 },
            )
        }

        // Sampler kinds: 0 = bundle, 1 = vanilla, 2 = atlas, -1 = unknown.
        private fun sampler(o: JsonObject?): NameplateSampler? {
            o ?: return null
            val name = o.string("name") ?: return null
            val unit = o.int("unit") ?: return null
            val texture = o["texture"] as? JsonObject ?: return null
            // A missing or unrecognised kind string gives kind -1. Bundle samplers carry an index
            // and an empty name, while atlas and vanilla samplers carry a name; gameTextures reads
            // that name.
            return when (texture.string("kind")) {
                "bundle" -> NameplateSampler(name, unit, 0, texture.int("index") ?: 0, "")
                "atlas" -> NameplateSampler(name, unit, 2, 0, texture.string("name") ?: "")
                "vanilla" -> NameplateSampler(name, unit, 1, 0, texture.string("name") ?: "")
                else -> NameplateSampler(name, unit, -1, 0, "")
            }
        }

        private fun loose(o: JsonObject?): NameplateLooseUniform? {
            o ?: return null
            val name = o.string("name") ?: return null
            // Anything that doesn't read as true, including a missing key, leaves ints false.
            val ints = (o["ints"] as? JsonPrimitive)?.booleanOrNull == true
            val word = o.int("word") ?: return null
            // Without a count the uniform covers one value.
            val count = o.int("count") ?: 1
            return NameplateLooseUniform(name, ints, word, count)
        }

        // A JSON null gives null, while a number primitive gives its text.
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull

        // Content that isn't a whole number in Int range gives null.
        private fun JsonObject.int(key: String): Int? =
            (this[key] as? JsonPrimitive)?.intOrNull
    }
}
