/*
 * Holds parsed prop geometry and computes, once at construction, a bone order that places parents
 * first.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Bedrock geometry for a prop model: texture size and the bones by name.
 */
class PropGeometry(
    val textureWidth: Int,
    val textureHeight: Int,
    val bones: Map<String, PropBone>,
) {
    /** Bones ordered so each appears after its parent. */
    val order: List<String> = sorted()

    private fun sorted(): List<String> {
        val out = LinkedHashSet<String>()
        // Passes repeat, adding bones whose parent is unknown or already placed; a pass that adds
        // nothing stops the loop, dropping bones in cycles.
        while (out.size < bones.size) {
            val before = out.size
            for (b in bones.values) {
                if (b.name in out) continue
                if (b.parent !in bones || b.parent in out) out.add(b.name)
            }
            if (out.size == before) break // cycle / orphan safety
        }
        return out.toList()
    }
}
