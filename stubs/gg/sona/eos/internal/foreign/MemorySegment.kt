// Stand-in for the EOS SDK Java bindings' memory segment (gg.sona.eos's copy of java.lang.foreign for older
// Java; not served by a registry): a block of bytes on the Java heap with an address, written little-endian
// as native structs are; a segment made from an address alone has no bytes.
package gg.sona.eos.internal.foreign

import java.nio.ByteBuffer
import java.nio.ByteOrder

class MemorySegment internal constructor(val address: Long, internal val bytes: ByteBuffer?) {
    fun set(layout: ValueLayout, offset: Long, value: Any) {
        val buffer = bytes ?: throw UnsupportedOperationException("segment at $address has no memory here")
        when (layout) {
            ValueLayout.JAVA_INT -> buffer.putInt(offset.toInt(), (value as Number).toInt())
            ValueLayout.JAVA_LONG -> buffer.putLong(offset.toInt(), (value as Number).toLong())
            else -> buffer.putLong(offset.toInt(), (value as MemorySegment).address)
        }
    }

    companion object {
        val NULL = MemorySegment(0L, null)

        fun ofAddress(address: Long): MemorySegment = MemorySegment(address, null)

        internal fun allocate(address: Long, size: Long): MemorySegment =
            MemorySegment(address, ByteBuffer.allocate(size.toInt()).order(ByteOrder.LITTLE_ENDIAN))
    }
}
