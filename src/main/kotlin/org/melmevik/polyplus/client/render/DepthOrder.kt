/*
 * Builds the long sort keys used to order items by depth and recovers the index from a key.
 */
package org.melmevik.polyplus.client.render

/**
 * Encodes a depth value and an index into a single 64-bit sort key.
 *
 * The depth bits are placed in the high 32 bits, mapped so that signed integer
 * order matches float order (negative depths included), and the index is placed
 * in the low 32 bits. Sorting the keys as longs orders by depth, with the index
 * as a deterministic tie-breaker.
 */
internal object DepthOrder {
    fun key(depth: Float, index: Int): Long {
        val bits = depth.toRawBits()
        // Map IEEE-754 bit patterns to a signed-ordered representation:
        // sign bit set -> invert all other bits; sign clear -> leave unchanged.
        val sortable = bits xor ((bits shr 31) and 0x7FFFFFFF)
        // The index is masked to 32 bits so that a negative index cannot sign-extend into the
        // depth half. For example, -1.0f gives 0xC07FFFFF, which sorts below 0.0f's 0.
        return (sortable.toLong() shl 32) or (index.toLong() and 0xFFFFFFFFL)
    }

    /**
     * Truncating to Int keeps exactly the low 32 bits, which hold the index.
     */
    fun index(key: Long): Int = key.toInt()
}
