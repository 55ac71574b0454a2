// Stand-in for Minecraft's NBT file reader and writer (host class, not rebuilt): the binary NBT
// format (a type id, a name and the payload per entry), gzipped when compressed.
package net.minecraft.nbt

import java.io.BufferedInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.InputStream
import java.util.zip.GZIPInputStream

object NbtIo {
    @JvmStatic
    fun write(tag: CompoundTag, out: DataOutput) {
        out.writeByte(10)
        out.writeUTF("")
        writeValue(tag, out)
    }

    @JvmStatic
    fun readCompressed(stream: InputStream, accounter: NbtAccounter): CompoundTag =
        read(DataInputStream(BufferedInputStream(GZIPInputStream(stream))), accounter)

    /** An uncompressed file's root compound, read with no size limit. */
    @JvmStatic
    fun read(input: DataInput): CompoundTag = read(input, NbtAccounter.create(Long.MAX_VALUE))

    private fun read(input: DataInput, accounter: NbtAccounter): CompoundTag {
        if (input.readByte().toInt() != 10) throw NbtException("Root tag must be a named compound tag")
        input.readUTF()
        return readValue(10, input, accounter) as CompoundTag
    }

    private fun typeOf(value: Any): Int = when (value) {
        is Tag -> value.id
        is Byte -> 1
        is Short -> 2
        is Int -> 3
        is Long -> 4
        is Float -> 5
        is Double -> 6
        is ByteArray -> 7
        is String -> 8
        is IntArray -> 11
        is LongArray -> 12
        else -> throw NbtException("Not an NBT value: ${value::class.java.name}")
    }

    private fun writeValue(value: Any, out: DataOutput) {
        when (value) {
            is CompoundTag -> {
                value.entries().forEach { (key, entry) ->
                    out.writeByte(typeOf(entry))
                    out.writeUTF(key)
                    writeValue(entry, out)
                }
                out.writeByte(0)
            }
            is ListTag -> {
                out.writeByte(value.firstOrNull()?.id ?: 0)
                out.writeInt(value.size)
                value.forEach { writeValue(it, out) }
            }
            is StringTag -> out.writeUTF(value.value)
            is IntArrayTag -> writeValue(value.value, out)
            is Byte -> out.writeByte(value.toInt())
            is Short -> out.writeShort(value.toInt())
            is Int -> out.writeInt(value)
            is Long -> out.writeLong(value)
            is Float -> out.writeFloat(value)
            is Double -> out.writeDouble(value)
            is ByteArray -> { out.writeInt(value.size); out.write(value) }
            is String -> out.writeUTF(value)
            is IntArray -> { out.writeInt(value.size); value.forEach(out::writeInt) }
            is LongArray -> { out.writeInt(value.size); value.forEach(out::writeLong) }
        }
    }

    private fun readValue(type: Int, input: DataInput, accounter: NbtAccounter): Any = when (type) {
        1 -> input.readByte().also { accounter.accountBytes(1) }
        2 -> input.readShort().also { accounter.accountBytes(2) }
        3 -> input.readInt().also { accounter.accountBytes(4) }
        4 -> input.readLong().also { accounter.accountBytes(8) }
        5 -> input.readFloat().also { accounter.accountBytes(4) }
        6 -> input.readDouble().also { accounter.accountBytes(8) }
        7 -> ByteArray(input.readInt().also { accounter.accountBytes(it.toLong()) }).also(input::readFully)
        8 -> input.readUTF().also { accounter.accountBytes(2L + it.length) }
        9 -> {
            val element = input.readByte().toInt()
            val count = input.readInt()
            accounter.accountBytes(4L * count)
            ListTag().also { list ->
                repeat(count) {
                    // Lists of bytes, shorts, ints, longs, floats, doubles, byte arrays or long
                    // arrays throw here, because only tags, strings and int arrays become
                    // elements; the game's list tag holds elements of any tag type.
                    list.add(when (val value = readValue(element, input, accounter)) {
                        is Tag -> value
                        is String -> StringTag.valueOf(value)
                        is IntArray -> IntArrayTag(value)
                        else -> throw NbtException("Unsupported list element type $element")
                    })
                }
            }
        }
        // Compounds and lists nest with no depth limit in this stub, while the game's reader
        // throws once nesting grows too deep.
        10 -> CompoundTag().also { tag ->
            while (true) {
                val entry = input.readByte().toInt()
                if (entry == 0) break
                val key = input.readUTF()
                tag.entries()[key] = readValue(entry, input, accounter)
            }
        }
        11 -> IntArray(input.readInt().also { accounter.accountBytes(4L * it) }) { input.readInt() }
        12 -> LongArray(input.readInt().also { accounter.accountBytes(8L * it) }) { input.readLong() }
        else -> throw NbtException("Invalid tag id: $type")
    }
}
