// Stand-in for Minecraft's packed integer array (host class, not rebuilt): [size] values of [bits]
// bits each, as many whole values to a long as fit (none spans two longs).
package net.minecraft.util

class SimpleBitStorage(private val bits: Int, private val size: Int, data: LongArray?) {
    constructor(bits: Int, size: Int) : this(bits, size, null)

    private val perLong = 64 / bits
    private val mask = if (bits == 64) -1L else (1L shl bits) - 1
    private val data: LongArray = data ?: LongArray((size + perLong - 1) / perLong)

    init {
        require(this.data.size == (size + perLong - 1) / perLong) { "Invalid length given for storage, got: ${this.data.size} but expected: ${(size + perLong - 1) / perLong}" }
    }

    fun get(index: Int): Int = ((data[index / perLong] ushr (index % perLong * bits)) and mask).toInt()

    fun set(index: Int, value: Int) {
        val shift = index % perLong * bits
        val at = index / perLong
        data[at] = (data[at] and (mask shl shift).inv()) or ((value.toLong() and mask) shl shift)
    }

    fun getRaw(): LongArray = data
}
