// Stand-in for the EOS SDK Java bindings' product user id (Epic Online Services, gg.sona.eos; not served by a
// registry): the id's string form, and the native handle the SDK would give it (0 without the SDK).
package gg.sona.eos.common

class ProductUserId private constructor(private val value: String, val handle: Long) {
    fun toStringValue(): String = value

    override fun equals(other: Any?): Boolean = other is ProductUserId && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value

    companion object {
        @JvmStatic
        fun fromString(value: String): ProductUserId = ProductUserId(value, 0L)
    }
}
