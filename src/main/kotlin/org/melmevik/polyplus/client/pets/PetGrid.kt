/*
 * Buckets pet indices by the square cell of their x and z positions, so neighbour queries scan
 * only nearby cells. Each cell key packs both cell coordinates into one long that is stored in a
 * PetLongMap, and keys and placed remember each pet's bucket so move can skip pets that stay in
 * their cell. On clear, emptied bags go to spare and are reused when a new cell is needed. near
 * sorts its output because removal reorders bags.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.floor

/** Uniform-cell hash grid for nearby-entity queries, meant to be kept by the caller and reused across frames. */
class PetGrid(private val cell: Double) {
    private val cells = PetLongMap<IntBag>()
    private val spare = ArrayList<IntBag>()

    // Reverse index (pet index -> cell key) so moving one pet touches only its own bucket.
    private var keys = LongArray(16)
    private var placed = BooleanArray(16)

    /** Resets every bucket but keeps all arrays and bags, so across-frame rebuilding stops allocating. */
    fun clear() {
        for (slot in 0 until cells.slots) {
            cells.valueAt(slot)?.let { bag ->
                bag.size = 0
                spare.add(bag)
            }
        }
        cells.clear()
        placed.fill(false)
    }

    /** Places pet [index] into its cell, taking it out of its previous one. Indices must be stable until [clear]. */
    fun add(index: Int, x: Double, z: Double) {
        if (index >= placed.size) {
            // Growth at least doubles: index 20 with 16 slots gives max(21, 32) = 32.
            val grown = maxOf(index + 1, placed.size * 2)
            keys = keys.copyOf(grown)
            placed = placed.copyOf(grown)
        }
        // Re-adding an already placed index first removes it from its old bag, so a pet is never
        // listed twice.
        if (placed[index]) bagAt(keys[index])?.remove(index)
        val key = keyOf(cellOf(x), cellOf(z))
        keys[index] = key
        placed[index] = true
        bagFor(key).add(index)
    }

    /** Moves pet [index] to a new position, touching buckets only when it actually crosses a cell. */
    fun move(index: Int, x: Double, z: Double) {
        // Pets not added since the last clear are ignored rather than placed, so they need add
        // instead.
        if (index !in placed.indices || !placed[index]) return
        val key = keyOf(cellOf(x), cellOf(z))
        val old = keys[index]
        if (key == old) return
        bagAt(old)?.remove(index)
        keys[index] = key
        bagFor(key).add(index)
    }

    /** Fills [out] with candidate indices around (x, z) within [reach], ordered by index. */
    fun near(x: Double, z: Double, reach: Double, out: IntBag) {
        out.size = 0

        val minX = cellOf(x - reach)
        val maxX = cellOf(x + reach)
        val minZ = cellOf(z - reach)
        val maxZ = cellOf(z + reach)
        // The range covers every cell the reach square touches: with cell 4, x 5 and reach 3 it
        // spans cells 0 to 2. Results are only candidates, so callers still check the real
        // distance.
        for (cx in minX..maxX) for (cz in minZ..maxZ) {
            bagAt(keyOf(cx, cz))?.let { bag -> for (i in 0 until bag.size) out.add(bag[i]) }
        }
        // Bag removal swaps the last item into the gap, so bags are unordered and sorting is what
        // gives index order.
        out.sort()
    }

    private fun bagAt(key: Long): IntBag? = cells.get(key)

    /**
     * A new cell takes a bag from spare before allocating a fresh one.
     */
    private fun bagFor(key: Long): IntBag =
        cells.get(key) ?: (spare.removeLastOrNull() ?: IntBag()).also { cells.put(key, it) }

    /**
     * floor keeps negative positions in the lower cell: with cell 4, x -1 maps to -1, where
     * truncation would give 0.
     */
    private fun cellOf(v: Double): Int = floor(v / cell).toInt()
    /**
     * Masking cz stops a negative value from sign-extending over cx: (0, -1) packs to
     * 0x00000000FFFFFFFF, which stays distinct from (-1, -1).
     */
    private fun keyOf(cx: Int, cz: Int): Long = (cx.toLong() shl 32) or (cz.toLong() and 0xFFFFFFFFL)

    /** Minimal growable int list to avoid boxing and per-frame allocation. */
    class IntBag {
        var items = IntArray(8)
            private set
        var size = 0
            internal set

        operator fun get(i: Int) = items[i]
        fun add(v: Int) {
            // Capacity doubles when the array is full.
            if (size == items.size) items = items.copyOf(size * 2)
            items[size++] = v
        }

        fun remove(v: Int) {
            for (i in 0 until size) {
                if (items[i] == v) {
                    // The last item is swapped into the gap, so order is lost, and only the first
                    // match is removed.
                    items[i] = items[--size]
                    return
                }
            }
        }

        fun sort() = items.sort(0, size)
    }
}
