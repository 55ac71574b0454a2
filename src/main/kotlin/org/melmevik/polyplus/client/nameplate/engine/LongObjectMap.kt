/*
 * Keeps keys and values in parallel arrays, where a null value marks an empty slot, so values must
 * be non-null. `set` doubles the table once it is more than half full, which leaves an empty slot
 * for every probe loop to stop at. `capacity`, `keyAt` and `valueAt` expose raw slots for callers
 * that walk the table.
 */
package org.melmevik.polyplus.client.nameplate.engine

/**
 * A tiny open-addressing `long` to `V` map: a hit is one array read, with no boxing of keys.
 *
 * Linear probing keeps a lookup on a single cache line. Deletion closes the hole by pulling later
 * entries of the probe run back toward their ideal slot, so the table stays tombstone-free.
 * Not safe to iterate while it is mutating.
 */
class LongObjectMap<V : Any>(initialCapacity: Int = 16) {
    private var keys: LongArray
    private var values: Array<Any?>
    private var mask: Int

    init {
        // Capacity is a power of two, at least 8 and at least twice `initialCapacity`: 16 gives
        // 32, 3 gives 8, 5 gives 16.
        var cap = 8
        while (cap < initialCapacity * 2) cap = cap shl 1
        keys = LongArray(cap)
        values = arrayOfNulls(cap)
        mask = cap - 1
    }

    /**
     * Stops at the first empty slot; `remove`'s back-shift keeps every entry reachable before such
     * a gap.
     */
    operator fun get(key: Long): V? {
        var i = slot(key)
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val v = values[i] as V? ?: return null
            if (keys[i] == key) return v
            i = (i + 1) and mask
        }
    }

    /**
     * Overwriting a key leaves `size` unchanged; with 32 slots, the 17th distinct key grows the
     * table to 64.
     */
    operator fun set(key: Long, value: V) {
        var i = slot(key)
        while (values[i] != null) {
            if (keys[i] == key) {
                values[i] = value
                return
            }
            i = (i + 1) and mask
        }
        keys[i] = key
        values[i] = value
        size++
        if (size * 2 > keys.size) grow()
    }

    fun remove(key: Long): V? {
        var i = slot(key)
        while (true) {
            if (values[i] == null) return null
            if (keys[i] == key) break
            i = (i + 1) and mask
        }
        @Suppress("UNCHECKED_CAST")
        val removed = values[i] as V
        // Back-shift deletion: the probe run is contiguous, so close the hole by moving
        // later entries whose ideal slot lies at-or-before it — without this, one removal
        // would cut the run and bury entries behind it. Raw indices + `(j - ideal) and mask`
        // handle runs wrapping the end.
        var hole = i
        var j = (i + 1) and mask
        while (values[j] != null) {
            val ideal = slot(keys[j])
            // With mask 7, hole 7 and j 1, an entry whose ideal slot is 6 gives 3 >= 2 and moves
            // across the wrap; one whose ideal slot is 1 gives 0 >= 2 and stays.
            if (((j - ideal) and mask) >= ((j - hole) and mask)) {
                keys[hole] = keys[j]
                values[hole] = values[j]
                hole = j
            }
            j = (j + 1) and mask
        }
        values[hole] = null
        size--
        return removed
    }

    /** Empties the map, keeping its capacity. */
    fun clear() {
        // Old keys are left in place; the null values already mark their slots empty.
        if (size == 0) return
        values.fill(null)
        size = 0
    }

    val capacity: Int get() = keys.size

    /** The key at slot [index] (0 until [capacity]); meaningful only where [valueAt] is non-null. */
    fun keyAt(index: Int): Long = keys[index]

    @Suppress("UNCHECKED_CAST")
    fun valueAt(index: Int): V? = values[index] as V?

    var size: Int = 0
        private set

    /**
     * Multiplies by `MIX`, keeps the high 32 bits and masks them to a slot index.
     */
    private fun slot(key: Long): Int = ((key * MIX) ushr 32).toInt() and mask

    @Suppress("UNCHECKED_CAST")
    private fun grow() {
        val oldKeys = keys
        val oldValues = values
        val cap = oldKeys.size shl 1
        keys = LongArray(cap)
        values = arrayOfNulls(cap)
        mask = cap - 1
        for (n in oldKeys.indices) {
            val v = oldValues[n] ?: continue
            var i = slot(oldKeys[n])
            while (values[i] != null) i = (i + 1) and mask
            keys[i] = oldKeys[n]
            values[i] = v
        }
    }

    private companion object {

        // odd multiplier that spreads the key's bits into the high half [slot] reads
        const val MIX: Long = -0x61C8864680B583EBL
    }
}
