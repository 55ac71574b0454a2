// Stand-in for DataFixerUpper's JSON format (Mojang library, not on Maven Central): JSON data as the
// stand-in codecs' NBT tags. Objects are compounds, arrays lists, and every other value its text (the
// stand-in NBT has only string tags for plain values).
package com.mojang.serialization

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag

class JsonOps private constructor() : DynamicOps<JsonElement> {
    override fun toTag(value: JsonElement): Tag = when {
        value.isJsonObject -> CompoundTag().also { tag -> value.asJsonObject.entrySet().forEach { (key, item) -> tag.put(key, toTag(item)) } }
        value.isJsonArray -> ListTag().also { tag -> value.asJsonArray.forEach { tag.add(toTag(it)) } }
        value.isJsonNull -> StringTag.valueOf("")
        else -> StringTag.valueOf(value.asString)
    }

    override fun fromTag(tag: Tag): JsonElement = when (tag) {
        is CompoundTag -> JsonObject().also { json -> tag.keySet().forEach { key -> json.add(key, fromTag(tag.get(key)!!)) } }
        is ListTag -> JsonArray().also { json -> tag.forEach { json.add(fromTag(it)) } }
        is StringTag -> JsonPrimitive(tag.value)
        else -> JsonPrimitive(tag.toString())
    }

    companion object {
        @JvmField val INSTANCE = JsonOps()
    }
}
