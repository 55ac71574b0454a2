/*
 * Holds one prop's fixed placement and its mutable playback state. play switches the scene index
 * and renews the renderer wearer handle, after the old scene forgets the old handle. set and tint
 * write bounds-checked slots in arrays sized from the model's tables.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2960
import net.minecraft.class_638
import org.melmevik.plusrenderer.Renderer

/**
 * One prop in a lobby: a model placed in the level, with the state it plays,
 * its variable values, per-bone tints and in-world labels.
 */
class LobbyProp(
    val model: PropModel,
    val level: class_638,
    val texture: class_2960,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val scale: Float,
) {
    /** Renderer wearer handle for the current state; renewed on every state change. */
    internal var wearer = Renderer.actorWearer(LobbyProps.serial(), 0)
        private set

    /** The state being played, indexing the model's scenes. */
    internal var state = 0
        private set

    /** Current variable values, indexed per the model's variable table. */
    internal val variables = FloatArray(model.variableCount)

    /** Per-bone tint colors, indexed per the model's bone table. */
    internal val tints = IntArray(model.boneCount)

    /** In-world labels shown with the prop. */
    val labels = ArrayList<PropLabel>()

    /** Whether this prop has been removed. */
    var removed = false
        internal set

    /**
     * Derived from state on every read, so it always follows the latest play call.
     */
    val scene: PropScene get() = model.scenes[state]

    /** Plays the state named `name` from the beginning. A no-op when it is already
     *  playing. */
    fun play(name: String) {
        val next = model.state(name)
        if (next == state) return
        // This must run before state and wearer change, because afterwards scene and wearer would
        // name the new scene and handle.
        scene.forget(wearer)
        state = next
        wearer = Renderer.actorWearer(LobbyProps.serial(), 0)
    }

    /** Sets one variable; indices outside the model's table are ignored. */
    fun set(variable: Int, value: Float) {
        // Out-of-range writes are dropped silently: with variableCount 3, set(5, 1f) changes
        // nothing.
        if (variable in variables.indices) variables[variable] = value
    }

    /** Tints one bone; indices outside the model's table are ignored. */
    fun tint(bone: Int, color: Int) {
        if (bone in tints.indices) tints[bone] = color
    }
}
