// Stand-in for the EOS SDK Java bindings' arena (gg.sona.eos's copy of java.lang.foreign for older Java; not
// served by a registry): hands out heap segments, numbered as addresses, and drops them on close.
package gg.sona.eos.internal.foreign

import java.util.concurrent.atomic.AtomicLong

class Arena private constructor() : AutoCloseable {
    private val segments = ArrayList<MemorySegment>()

    fun allocate(size: Long): MemorySegment =
        MemorySegment.allocate(next.addAndGet(size.coerceAtLeast(8)), size).also { segments += it }

    /** The string's UTF-8 bytes and a closing zero, as C reads it. */
    fun allocateFrom(text: String): MemorySegment {
        val utf8 = text.toByteArray(Charsets.UTF_8)
        return allocate(utf8.size + 1L).also { it.bytes!!.put(0, utf8) }
    }

    override fun close() {
        segments.clear()
    }

    companion object {
        private val next = AtomicLong(0x1000)

        fun ofConfined(): Arena = Arena()
    }
}
