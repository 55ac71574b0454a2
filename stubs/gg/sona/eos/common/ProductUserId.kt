// Stand-in for the EOS SDK Java bindings' product user id (Epic Online Services, gg.sona.eos; not served by a
// registry): the id's string form, and the native handle the SDK gives it (one per id, as the native calls name it).
package gg.sona.eos.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ProductUserId private constructor(private val value: String, val handle: Long) {
    fun toStringValue(): String = value

    override fun equals(other: Any?): Boolean = other is ProductUserId && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value

    companion object {
        private val handles = ConcurrentHashMap<String, Long>()
        private val next = AtomicLong()

        @JvmStatic
        fun fromString(value: String): ProductUserId = ProductUserId(value, handles.computeIfAbsent(value) { next.incrementAndGet() })

        /** The id whose native handle is [handle], if the SDK gave one. */
        internal fun byHandle(handle: Long): ProductUserId? = handles.entries.firstOrNull { it.value == handle }?.let { fromString(it.key) }
    }
}
