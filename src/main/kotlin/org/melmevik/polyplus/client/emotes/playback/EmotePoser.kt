/*
 * Before a frame, copies each player model part's rest pose and current transform into an
 * EmoteScene's input. After the frame, adds the scene's output deltas back onto the same parts.
 * feed and apply cover the same eight parts, using the scene's index constants. apply reads the
 * scene's output, so it must come after EmoteScene.frame has run for the same scene. The ROOT part
 * comes from a model method rather than a field.
 */
package org.melmevik.polyplus.client.emotes.playback

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.class_591
import net.minecraft.class_630

/**
 * Feeds the player model's parts into an [EmoteScene], and writes the scene's posed
 * deltas back onto them.
 */
@StabilityInferred(parameters = 1)
object EmotePoser {
    /**
     * Must run before EmoteScene.frame each frame, since frame reads whatever this leaves in the
     * scene's input.
     */
    internal fun feed(model: class_591, scene: EmoteScene) {
        feed(scene, EmoteScene.HEAD, model.field_3398)
        feed(scene, EmoteScene.HAT, model.field_3394)
        feed(scene, EmoteScene.BODY, model.field_3391)
        feed(scene, EmoteScene.RIGHT_ARM, model.field_3401)
        feed(scene, EmoteScene.LEFT_ARM, model.field_27433)
        feed(scene, EmoteScene.RIGHT_LEG, model.field_3392)
        feed(scene, EmoteScene.LEFT_LEG, model.field_3397)
        feed(scene, EmoteScene.ROOT, root(model))
    }

    internal fun apply(model: class_591, scene: EmoteScene, allowsVanillaPose: Boolean) {
        apply(scene, EmoteScene.HEAD, model.field_3398)
        apply(scene, EmoteScene.BODY, model.field_3391)
        apply(scene, EmoteScene.RIGHT_ARM, model.field_3401)
        apply(scene, EmoteScene.LEFT_ARM, model.field_27433)
        apply(scene, EmoteScene.RIGHT_LEG, model.field_3392)
        apply(scene, EmoteScene.LEFT_LEG, model.field_3397)
        apply(scene, EmoteScene.ROOT, root(model))
        apply(scene, EmoteScene.HAT, model.field_3394)
    }

    private fun root(model: class_591): class_630 = model.method_63512()

    private fun feed(scene: EmoteScene, index: Int, part: class_630) {
        // The three rest values come from the part's stored default. The other nine come from the
        // part's live fields, in part()'s order: offset, rotation, scale.
        val rest = part.method_41921()
        scene.part(
            index,
            rest.comp_2997(), rest.comp_2998(), rest.comp_2999(),
            part.field_3657, part.field_3656, part.field_3655,
            part.field_3654, part.field_3675, part.field_3674,
            part.field_37938, part.field_37939, part.field_37940,
        )
    }

    private fun apply(scene: EmoteScene, index: Int, part: class_630) {
        // A part with zero or negative weight keeps exactly the values the game gave it, so the
        // emote changes only the parts it drives.
        if (scene.weight(index) <= 0f) return

        // Offsets and rotations add their delta, so a delta of zero leaves the game's value as it
        // was.
        part.field_3657 += scene.delta(index, EmoteScene.OFFSET_X)
        part.field_3656 += scene.delta(index, EmoteScene.OFFSET_Y)
        part.field_3655 += scene.delta(index, EmoteScene.OFFSET_Z)
        part.field_3654 += scene.delta(index, EmoteScene.ROT_X)
        part.field_3675 += scene.delta(index, EmoteScene.ROT_Y)
        part.field_3674 += scene.delta(index, EmoteScene.ROT_Z)

        // Multiplied, not added, because the default scale is one.
        part.field_37938 *= scene.delta(index, EmoteScene.SCALE_X)
        part.field_37939 *= scene.delta(index, EmoteScene.SCALE_Y)
        part.field_37940 *= scene.delta(index, EmoteScene.SCALE_Z)
    }
}
