// Stand-in for Minecraft's text component codec (host class, not rebuilt): a component from its data
// form, a plain string, a {"text"}/{"translate", "with", "extra"} object, or a list of those, and back
// (as its plain text).
package net.minecraft.network.chat

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag

object ComponentSerialization {
    @JvmField
    val CODEC: Codec<Component> = object : Codec<Component> {
        override fun <T> encodeStart(ops: DynamicOps<T>, input: Component): DataResult<T> =
            DataResult.success(ops.fromTag(StringTag.valueOf(input.string)))

        override fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<Component> =
            read(ops.toTag(input))?.let { DataResult.success<Component>(it) } ?: DataResult.error("Not a text component: $input")
    }

    /** Intermediary name of [CODEC]. */
    @JvmField
    val field_46597: Codec<Component> = CODEC

    private fun read(tag: Tag): MutableComponent? {
        return when (tag) {
            is StringTag -> Component.literal(tag.value)
            is ListTag -> tag.map { read(it) ?: return null }.reduceOrNull { first, next -> first.append(next) }
            is CompoundTag -> {
                val text = tag.get("text") as? StringTag
                val key = tag.get("translate") as? StringTag
                val args = (tag.get("with") as? ListTag)?.map { read(it) ?: return null }.orEmpty()
                val base = when {
                    text != null -> Component.literal(text.value)
                    key != null -> Component.translatable(key.value, *args.toTypedArray())
                    else -> null
                }
                base?.also { component -> (tag.get("extra") as? ListTag)?.forEach { component.append(read(it) ?: return null) } }
            }
            else -> null
        }
    }
}
