// Stand-in for Minecraft's NBT compound (host class, not rebuilt): named values (numbers, strings, byte and int
// arrays, lists, compounds) with their NBT type ids, read under Mojang's and the legacy (hashed) names.
package net.minecraft.nbt

import java.util.Optional

class CompoundTag : Tag(10) {
    private val values = LinkedHashMap<String, Any>()

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putByte(key: String, value: Byte) {
        values[key] = value
    }

    fun putLong(key: String, value: Long) {
        values[key] = value
    }

    fun putFloat(key: String, value: Float) {
        values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putByteArray(key: String, value: ByteArray) {
        values[key] = value
    }

    fun putIntArray(key: String, value: IntArray) {
        values[key] = value
    }

    /** Sets [key] to [tag]; the value it held before when that was a tag. */
    fun put(key: String, tag: Tag): Tag? = values.put(key, tag) as? Tag

    /** The value of [key] when it is a tag itself (a list or a compound). */
    fun get(key: String): Tag? = values[key] as? Tag

    fun contains(key: String): Boolean = key in values

    fun remove(key: String) {
        values.remove(key)
    }

    /** A deep copy: nested compounds and arrays are copied too. */
    fun copy(): CompoundTag = CompoundTag().also { copy ->
        values.forEach { (key, value) ->
            copy.values[key] = when (value) {
                is CompoundTag -> value.copy()
                is ByteArray -> value.copyOf()
                is IntArray -> value.copyOf()
                is LongArray -> value.copyOf()
                else -> value
            }
        }
    }

    fun getIntOr(key: String, fallback: Int): Int = if (m_14958915(key, ANY_NUMBER)) m_35587574(key) else fallback
    fun getLongOr(key: String, fallback: Long): Long = if (m_14958915(key, ANY_NUMBER)) m_76179339(key) else fallback
    fun getFloatOr(key: String, fallback: Float): Float = if (m_14958915(key, ANY_NUMBER)) m_93225250(key) else fallback
    fun getDoubleOr(key: String, fallback: Double): Double = if (m_14958915(key, ANY_NUMBER)) m_61702839(key) else fallback
    fun getStringOr(key: String, fallback: String): String = values[key] as? String ?: fallback
    fun getListOrEmpty(key: String): ListTag = values[key] as? ListTag ?: ListTag()
    fun getCompoundOrEmpty(key: String): CompoundTag = values[key] as? CompoundTag ?: CompoundTag()

    /** Mojang's readers: empty when [key] is missing or holds another type. */
    fun getCompound(key: String): Optional<CompoundTag> = Optional.ofNullable(values[key] as? CompoundTag)
    fun getIntArray(key: String): Optional<IntArray> = Optional.ofNullable(values[key] as? IntArray ?: (values[key] as? IntArrayTag)?.value)
    fun getLongArray(key: String): Optional<LongArray> = Optional.ofNullable(values[key] as? LongArray)
    fun getByteArray(key: String): Optional<ByteArray> = Optional.ofNullable(values[key] as? ByteArray)
    fun getByte(key: String): Optional<Byte> = Optional.ofNullable(values[key] as? Byte)
    fun getString(key: String): Optional<String> = Optional.ofNullable(values[key] as? String)
    fun keySet(): Set<String> = values.keys

    fun putLongArray(key: String, value: LongArray) {
        values[key] = value
    }

    /** Each entry as it is stored (a number, string, array or tag), for [NbtIo]. */
    internal fun entries(): MutableMap<String, Any> = values

    /** Whether [key] holds a value of NBT type [type] (99: any number). */
    fun m_14958915(key: String, type: Int): Boolean {
        val id = values[key]?.let(::typeOf) ?: return false
        return id == type || type == ANY_NUMBER && id in 1..6
    }

    /** The legacy readers: a missing or differently typed value reads as zero, empty or a new compound. */
    fun m_81819352(key: String): CompoundTag = values[key] as? CompoundTag ?: CompoundTag()
    fun m_37023710(key: String): IntArray = values[key] as? IntArray ?: IntArray(0)
    fun m_32985640(key: String): ByteArray = values[key] as? ByteArray ?: ByteArray(0)
    fun m_84056038(key: String): Byte = number(key).toByte()
    fun m_47517355(key: String): String = values[key] as? String ?: ""
    fun m_35587574(key: String): Int = number(key).toInt()
    fun m_76179339(key: String): Long = number(key).toLong()
    fun m_93225250(key: String): Float = number(key).toFloat()
    fun m_61702839(key: String): Double = number(key).toDouble()
    fun m_02596842(): Set<String> = values.keys

    /** The value of [key] when it is a tag itself (a list or a compound). */
    fun m_66736330(key: String): Tag? = values[key] as? Tag

    private fun number(key: String): Number = values[key] as? Number ?: 0

    private companion object {
        const val ANY_NUMBER = 99

        fun typeOf(value: Any): Int = when (value) {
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
            else -> 0
        }
    }
}
