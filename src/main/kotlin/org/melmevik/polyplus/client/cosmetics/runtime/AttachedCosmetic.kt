/*
 * Holds one cosmetic bound to a body slot, with its resource ids, colorway and a scene cut down to
 * that slot at construction. Equality, hashing, copy and toString are written by hand over the
 * same six properties.
 */
package org.melmevik.polyplus.client.cosmetics.runtime

import net.minecraft.class_2960
import org.melmevik.polyplus.client.cosmetics.render.CosmeticScene
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * A cosmetic attached to one slot.
 */
class AttachedCosmetic(
    val id: class_2960,
    val cosmeticId: Int,
    val slot: BodySlot,
    val texture: class_2960,
    scene: CosmeticScene,
    val colorway: Int,
) {
    /** The given scene narrowed to [slot]. */
    val scene: CosmeticScene = scene.forSlot(slot)

    /**
     * Builds through the constructor, so any scene passed in, including the default already
     * narrowed one, goes through forSlot again for the chosen slot.
     */
    fun copy(
        id: class_2960 = this.id,
        cosmeticId: Int = this.cosmeticId,
        slot: BodySlot = this.slot,
        texture: class_2960 = this.texture,
        scene: CosmeticScene = this.scene,
        colorway: Int = this.colorway,
    ): AttachedCosmetic = AttachedCosmetic(id, cosmeticId, slot, texture, scene, colorway)

    /**
     * Compares the stored, narrowed scene, so two instances built from different full scenes are
     * equal when their slot views are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachedCosmetic) return false
        return id == other.id &&
            cosmeticId == other.cosmeticId &&
            slot == other.slot &&
            texture == other.texture &&
            scene == other.scene &&
            colorway == other.colorway
    }

    /**
     * Folds in the same fields that equals compares, multiplying by 31 at each step, so equal
     * instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + cosmeticId
        result = 31 * result + slot.hashCode()
        result = 31 * result + texture.hashCode()
        result = 31 * result + scene.hashCode()
        result = 31 * result + colorway
        return result
    }

    override fun toString(): String =
        "AttachedCosmetic(id=$id, cosmeticId=$cosmeticId, slot=$slot, texture=$texture, scene=$scene, colorway=$colorway)"
}
