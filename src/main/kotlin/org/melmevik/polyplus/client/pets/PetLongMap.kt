/*
 * Stores long-keyed values in parallel keys and values arrays with linear probing. A slot's home
 * index is the mixed hash masked by capacity minus one, so capacity must be a power of two.
 * Capacity doubles before an insert would make the table more than three quarters full. remove and
 * removeStale close gaps through shiftBack, and valueAt together with slots lets callers walk the
 * table directly.
 */
package org.melmevik.polyplus.client.pets

/**
 * Open-addressing hash map with long keys and object values, meant for avoiding boxing.
 *
 * An entry is empty when its value slot is null, so a long key can pack anything including 0 without needing a
 * sentinel. Removal backward-shifts the cluster instead of tombstoning, which keeps lookups from degrading over
 * time. Load factor stays at most 0.75, so a probe always reaches an empty slot.
 */
class PetLongMap<V : Any>(initialCapacity: Int = 16) {
    private var keys = LongArray(initialCapacity)
    private var values = arrayOfNulls<Any>(initialCapacity)
    /**
     * mask works only when initialCapacity is a positive power of two; 16 gives 15.
     */
    private var mask = initialCapacity - 1

    var size = 0
        private set

    /** Number of backing slots; a slot is occupied when [valueAt] returns non-null. */
    val slots: Int get() = keys.size

    /** Value stored at [slot], null when empty. Lets callers sweep the table without boxing its keys. */
    @Suppress("UNCHECKED_CAST")
    fun valueAt(slot: Int): V? = values[slot] as V?

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: Long): V? {
        var i = hash(key) and mask
        while (true) {
            // Reaching an empty slot ends the probe, which relies on no gap ever lying inside a
            // cluster.
            val v = values[i] ?: return null
            if (keys[i] == key) return v as V
            i = (i + 1) and mask
        }
    }

    fun put(key: Long, value: V) {
        // With 16 slots, a put at size 12 gives 52 > 48 and grows first, even when it only
        // replaces a value, so at most 12 entries occupy 16 slots.
        if ((size + 1) * 4 > keys.size * 3) grow()
        var i = hash(key) and mask
        while (true) {
            if (values[i] == null) {
                keys[i] = key
                values[i] = value
                size++
                return
            }
            if (keys[i] == key) {
                values[i] = value
                return
            }
            i = (i + 1) and mask
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun remove(key: Long): V? {
        var i = hash(key) and mask
        while (true) {
            val v = values[i] ?: return null
            if (keys[i] == key) {
                shiftBack(i)
                size--
                return v as V
            }
            i = (i + 1) and mask
        }
    }

    /** Removes every entry for which [keep] returns false. Rechecks a slot after removal, since a backward shift may refill it. */
    @Suppress("UNCHECKED_CAST")
    fun removeStale(keep: (V) -> Boolean) {
        var i = 0
        while (i < keys.size) {
            val v = values[i]
            if (v == null) {
                i++
                continue
            }
            if (!keep(v as V)) {
                shiftBack(i)
                size--
            } else i++
        }
    }

    fun clear() {
        if (size == 0) return
        // Only values are cleared, and the stale keys are harmless because emptiness is read from
        // values alone.
        values.fill(null)
        size = 0
    }

    private fun shiftBack(start: Int) {
        var hole = start
        var i = start
        while (true) {
            i = (i + 1) and mask
            if (values[i] == null) break
            val home = hash(keys[i]) and mask
            // An entry may fill the hole only if its home is not cyclically after the hole. With
            // mask 7 and hole 3, an entry at 5 with home 2 gives 3 >= 2 and moves. With home 4 it
            // gives 1 >= 2 and stays, since moving it before its home would hide it from get.
            if (((i - home) and mask) >= ((i - hole) and mask)) {
                keys[hole] = keys[i]
                values[hole] = values[i]
                hole = i
            }
        }
        // The last vacated slot becomes the empty slot that ends the cluster.
        values[hole] = null
    }

    private fun grow() {
        val oldKeys = keys
        val oldValues = values
        val newCapacity = oldKeys.size * 2
        keys = LongArray(newCapacity)
        values = arrayOfNulls<Any>(newCapacity)
        mask = newCapacity - 1
        for (i in oldKeys.indices) {
            val v = oldValues[i] ?: continue
            var j = hash(oldKeys[i]) and mask
            // Keys are already unique, so reinsertion only needs a free slot and no key
            // comparison.
            while (values[j] != null) j = (j + 1) and mask
            keys[j] = oldKeys[i]
            values[j] = v
        }
    }

    private fun hash(key: Long): Int {
        // Multiplying spreads low key bits into higher ones, and folding the high half into the
        // low half lets both halves of the key affect the masked index.
        val h = key * -0x61C8864680B583EBL
        return (h ushr 32).toInt() xor h.toInt()
    }
}
