/*
 * Parses animation JSON with Gson and measures one animation: the string overload finds the
 * animation object and passes it to the JsonObject overload, which reads the declared length or
 * scans keyframe times. Both overloads return 0 for any shape they cannot use.
 */
package org.melmevik.polyplus.client.cosmetics.assets

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Length of an animation in seconds, taken from its declared length or else from its latest keyframe. */
object AnimationLength {
    private val CHANNELS = arrayOf("rotation", "position", "scale")

    fun seconds(json: String): Float {
        val root = JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject ?: return 0f
        val animations = root.get("animations")?.takeIf { it.isJsonObject }?.asJsonObject
        val animation = if (animations != null) {
            // Only the first entry whose value is an object is measured, in the map's iteration
            // order; other animations are ignored.
            animations.entrySet().firstOrNull { it.value.isJsonObject }?.value?.asJsonObject
        } else {
            // Without an animations map, the root itself counts as the animation if it has either
            // key.
            root.takeIf { it.has("animation_length") || it.has("bones") }
        }
        return animation?.let(::seconds) ?: 0f
    }

    fun seconds(animation: JsonObject): Float {
        // A declared length that is missing, unparsable, zero or negative falls through to the
        // keyframe scan.
        animation.get("animation_length")?.let(::number)?.takeIf { it > 0f }?.let { return it }
        val bones = animation.get("bones")?.takeIf { it.isJsonObject }?.asJsonObject ?: return 0f
        var max = 0f
        for ((_, bone) in bones.entrySet()) {
            if (!bone.isJsonObject) continue
            for (channel in CHANNELS) {
                val frames = bone.asJsonObject.get(channel)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                // Keyframe keys are timestamps, so keys "0" and "1.5" give 1.5; non-numeric keys
                // are skipped and negatives never exceed the starting 0.
                for (key in frames.keySet()) key.toFloatOrNull()?.let { max = Math.max(max, it) }
            }
        }
        return max
    }

    private fun number(element: JsonElement): Float? = when {
        !element.isJsonPrimitive -> null
        element.asJsonPrimitive.isNumber -> element.asFloat
        element.asJsonPrimitive.isString -> element.asString.trim().toFloatOrNull()
        else -> null
    }
}
