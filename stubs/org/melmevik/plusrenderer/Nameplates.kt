// Stand-in for the maker's native nameplate renderer (plusrenderer, not served; a renderer is not rebuilt):
// it keeps the assets it is given under ids from 1, and each frame answers every tag with an empty section
// (nothing to draw, status 0), so nameplates fall back to the game's own name tag; no effects, no CPU
// fallbacks, no strips.
package org.melmevik.plusrenderer

class Nameplates : AutoCloseable {
    private val assets = HashMap<Int, NameplateAsset>()
    private var nextId = 1

    /** The output words a frame of [count] tags needs: the three-word header and a three-word directory entry each. */
    @Suppress("UNUSED_PARAMETER")
    fun neededWords(tags: IntArray, count: Int): Int = 3 + count * 3

    @Suppress("UNUSED_PARAMETER")
    fun frame(seconds: Double, wearers: LongArray, count: Int, tags: IntArray, signals: FloatArray, glyphs: FloatArray, colors: IntArray, out: IntArray) {
        out[0] = 3 + count * 3
        out[1] = count
        out[2] = 0
        for (i in 0 until count) {
            val dir = 3 + i * 3
            out[dir] = 3 + count * 3
            out[dir + 1] = 0
            out[dir + 2] = 0
        }
    }

    fun addAsset(asset: NameplateAsset): Int = nextId++.also { assets[it] = asset }

    fun removeAsset(id: Int) {
        assets.remove(id)
    }

    @Suppress("UNUSED_PARAMETER")
    fun forgetWearer(wearer: Long) {}

    @Suppress("UNUSED_PARAMETER")
    fun setMotion(mode: Int) {}

    @Suppress("UNUSED_PARAMETER")
    fun setVanillaTexture(name: String, width: Int, height: Int, rgba: ByteArray) {}

    @Suppress("UNUSED_PARAMETER")
    fun setCustomColors(wearer: Long, asset: Int, slots: IntArray, rgb: IntArray) {}

    @Suppress("UNUSED_PARAMETER")
    fun clearCustomColors(wearer: Long, asset: Int) {}

    /** The texel count of strip [id], copied into [texels] when given: the stand-in draws no strips. */
    @Suppress("UNUSED_PARAMETER")
    fun stripTexels(id: Int, texels: IntArray?): Int = 0

    fun takeFallback(): Fallback? = null

    @Suppress("UNUSED_PARAMETER")
    fun finishFallback(job: Fallback) {}

    override fun close() = assets.clear()

    /** An effect the renderer hands to the CPU; the stand-in hands none out. */
    class Fallback : AutoCloseable {
        fun run() {}
        override fun close() {}
    }
}
