// Stand-in for the EOS SDK Java bindings' memory segment (gg.sona.eos's copy of java.lang.foreign for older
// Java; not served by a registry): a block of bytes on the Java heap with an address, written little-endian
// as native structs are; a segment made from an address alone has no bytes. The segments whose addresses are
// written into it are kept, so the stand-in native calls (Native) can follow them.
package gg.sona.eos.internal.foreign

import java.nio.ByteBuffer
import java.nio.ByteOrder

class MemorySegment internal constructor(val address: Long, internal val bytes: ByteBuffer?) {
    private val pointers = HashMap<Long, MemorySegment>()

    fun set(layout: ValueLayout, offset: Long, value: Any) {
        val buffer = bytes ?: throw UnsupportedOperationException("segment at $address has no memory here")
        when (layout) {
            ValueLayout.JAVA_INT -> buffer.putInt(offset.toInt(), (value as Number).toInt())
            ValueLayout.JAVA_LONG -> buffer.putLong(offset.toInt(), (value as Number).toLong())
            else -> {
                pointers[offset] = value as MemorySegment
                buffer.putLong(offset.toInt(), value.address)
            }
        }
    }

    internal fun getLong(offset: Long): Long = bytes?.getLong(offset.toInt()) ?: 0L

    /** The segment whose address was written at [offset]. */
    internal fun pointer(offset: Long): MemorySegment? = pointers[offset]

    /** The C string this segment holds: its UTF-8 bytes up to the closing zero. */
    internal fun string(): String? {
        val buffer = bytes ?: return null
        val length = (0 until buffer.capacity()).firstOrNull { buffer.get(it) == 0.toByte() } ?: buffer.capacity()
        return String(ByteArray(length) { buffer.get(it) }, Charsets.UTF_8)
    }

    companion object {
        val NULL = MemorySegment(0L, null)

        fun ofAddress(address: Long): MemorySegment = MemorySegment(address, null)

        internal fun allocate(address: Long, size: Long): MemorySegment =
            MemorySegment(address, ByteBuffer.allocate(size.toInt()).order(ByteOrder.LITTLE_ENDIAN))
    }
}
