// Stand-in for the maker's native cosmetic renderer (plusrenderer, not served; a renderer is not rebuilt):
// it holds what the callers hand it and answers with an empty skin (no geometry, no bones, no effects),
// the rig's parts as bone ids, plain row layouts (12 floats a part in, 10 out) and zeroed posed rows, but for
// an emote's status: posing while its clip plays, ended once a play-once clip's length has passed (from the
// clip and age of the input row); using it after close throws IllegalStateException.
package org.melmevik.plusrenderer

class Renderer : AutoCloseable {
    private var closed = false
    private val assets = HashMap<Int, CosmeticAsset>()
    private val animations = HashMap<Int, String>()
    private val started = HashMap<Int, Double>()
    private val clips = ArrayList<Pair<Float, Boolean>>()
    private val variables = LinkedHashMap<String, Int>()
    private val parts = LinkedHashMap<String, Int>()
    private val overrides = HashMap<Long, HashMap<Int, Float>>()
    private var rig = 0
    private var physics = 0
    private var physicsWearer = 0L
    private var motion = 0
    private var outputStride = 1

    private fun open() = check(!closed) { "renderer closed" }

    fun setRig(rig: Int) { open(); this.rig = rig }
    fun loadAsset(slot: Int, asset: CosmeticAsset) { open(); assets[slot] = asset }
    fun loadAnimation(slot: Int, json: String) { open(); animations[slot] = json }
    fun play(slot: Int, seconds: Double) { open(); started[slot] = seconds }
    fun play(slot: Int, seconds: Float) = play(slot, seconds.toDouble())
    fun loadPlayer(slot: Int, slim: Boolean) { open() }
    fun loadEmote(slot: Int, layer: Int, asset: CosmeticAsset) {
        open(); assets[slot] = asset
        // Each clip of the emote's metadata: its length, and whether it plays once (loop "once" or none).
        val meta = com.google.gson.JsonParser.parseString(asset.metaJson()).asJsonObject
        (meta["clips"] as? com.google.gson.JsonArray)?.forEach { clip ->
            val fields = clip as? com.google.gson.JsonObject
            val length = (fields?.get("length") as? com.google.gson.JsonPrimitive)?.takeIf { it.isNumber }?.asFloat ?: 0f
            val loop = (fields?.get("loop") as? com.google.gson.JsonPrimitive)?.takeIf { it.isString }?.asString
            clips.add(length to (loop == null || loop == "once"))
        }
    }
    fun setQuery(name: String, value: Float) { open() }
    /** A classic (non-archive) cosmetic: its geometry json, body slot, anchor bone and sheet size. */
    fun loadCosmetic(slot: Int, geometry: String, bodySlot: String, anchor: String, width: Int, height: Int) { open() }
    fun setScale(slot: Int, scale: Float) { open() }
    fun clearGameParts() { open() }
    fun pose(seconds: Float) { open() }
    /** Builds the posed mesh of [rows] rows and returns its vertex count: none here. */
    fun buildMesh(rows: Int): Int { open(); return 0 }
    fun meshPositions(): FloatArray = FloatArray(0)

    /** Ids from 2 up, one per distinct name. */
    fun hostVariableId(name: String): Int { open(); return variables.getOrPut(name) { variables.size + 2 } }
    /** Bone ids from 0 up, one per distinct part name of the rig. */
    fun partId(name: String): Int { open(); return parts.getOrPut(name) { parts.size } }
    fun queryId(name: String): Int { open(); return -1 }
    fun hasEffects(): Boolean { open(); return false }

    /** Builds the skinned mesh and returns its vertex count: none here. */
    fun buildSkin(): Int { open(); return 0 }
    fun skinPositions(): FloatArray = FloatArray(0)
    fun skinNormals(): FloatArray = FloatArray(0)
    fun skinUvs(): FloatArray = FloatArray(0)
    fun skinGlow(): ByteArray = ByteArray(0)
    fun skinBones(): IntArray = IntArray(0)
    fun skinRuns(): IntArray = IntArray(0)
    fun skinBoneCount(): Int = 0

    /**
     * Output row: [0] bones and [1] runs (none), [5] runs offset, [3] colourway section present and [7] its
     * offset, [4] deltas (none) from [8], then one status float; [9] the stride.
     */
    fun outputLayout(sections: IntArray, out: IntArray) {
        open()
        out.fill(0)
        out[3] = if (sections.getOrElse(6) { 0 } > 0) 1 else 0
        // The parts' deltas (10 floats each), then the status.
        out[4] = maxOf(0, sections.getOrElse(0) { 0 })
        out[8] = out[3]
        out[9] = out[8] + out[4] * 10 + 1
        outputStride = out[9]
    }

    fun frameWearersShaped(clock: Double, wearers: LongArray, count: Int, sections: IntArray, input: FloatArray, slot: Int, out: FloatArray) {
        open()
        out.fill(0f, 0, minOf(out.size, count * outputStride))
        // An emote's status, the row's last float: its clip (index, age) from the input row's play region [5].
        val layout = IntArray(9).also { inputLayout(sections, it) }
        for (row in 0 until count) {
            val at = row * layout[7] + layout[5]
            val (length, once) = clips.getOrNull(input[at].toInt()) ?: continue
            out[(row + 1) * outputStride - 1] = if (once && length > 0f && input[at + 1] >= length) ENDED else POSING
        }
    }

    fun frame(seconds: Float, input: FloatArray, inputAt: Int, outputAt: Int, rows: Int, out: FloatArray) {
        open()
        out.fill(0f, outputAt, minOf(out.size, outputAt + rows * outputStride))
    }

    fun fireEffect(wearer: Long, name: String): Boolean { open(); return false }
    fun setSeedWearer(wearer: Long, seed: Long) { open() }
    fun setEffectColors(wearer: Long, colorway: Int, slots: IntArray?, rgb: IntArray?) { open() }
    fun setSignalOverride(wearer: Long, signal: Int, value: Float) {
        open()
        val held = overrides.getOrPut(wearer) { HashMap() }
        if (value.isNaN()) held.remove(signal) else held[signal] = value
    }
    fun forgetWearer(wearer: Long) { open(); overrides.remove(wearer) }
    fun breakRings(wearer: Long) { open() }

    /** Events since the last call, six ints each: none. */
    fun effectEvents(out: IntArray): Int { open(); return 0 }
    fun effectEventFloats(out: FloatArray) { open() }
    /** Effect quads for a view, 27 floats each; with no buffer, the count needed: none. */
    fun effectGeometry(view: FloatArray, out: FloatArray?): Int { open(); return 0 }

    fun setPhysics(mode: Int, wearer: Long) { open(); physics = mode; physicsWearer = wearer }
    fun setMotion(mode: Int) { open(); motion = mode }

    override fun close() {
        closed = true
        assets.clear()
    }

    companion object {
        private const val POSING = 1f
        private const val ENDED = 2f

        /**
         * Input row: the parts' bones first (12 floats each, the count in section 0), then a region per offset
         * ([0..6] and [8]), each roomy enough for every section's records; the stride in [7].
         */
        @JvmStatic
        fun inputLayout(sections: IntArray, layout: IntArray) {
            val region = 32 + 12 * sections.sumOf { maxOf(0, it) }
            var at = maxOf(0, sections.getOrElse(0) { 0 }) * 12
            for (i in intArrayOf(0, 1, 2, 3, 4, 5, 6, 8)) {
                if (i < layout.size) layout[i] = at
                at += region
            }
            layout[7] = at
        }

        /** One id per actor slot of a wearer. */
        @JvmStatic
        fun actorWearer(owner: Long, slot: Int): Long = owner * 31 + slot

        @JvmStatic
        fun eventWearer(owner: Long, moment: Int, sequence: Int, nonce: Int = 0): Long =
            ((owner * 31 + moment) * 31 + sequence) * 31 + nonce

        /** A seed shared by a pair, the same whichever asks. */
        @JvmStatic
        fun pairSeed(first: Long, second: Long, pets: Long): Long = (first * 31 + second) * 31 + pets
    }
}
