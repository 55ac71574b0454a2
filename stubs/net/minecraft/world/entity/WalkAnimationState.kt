// Stand-in for Minecraft's walk animation state (host class, not rebuilt): the limb swing position and
// speed, the previous tick's speed kept for interpolation.
package net.minecraft.world.entity

class WalkAnimationState {
    private var speedOld = 0f
    private var speed = 0f
    private var position = 0f

    /** One tick of walking at [target] speed, eased by [factor]. */
    fun update(target: Float, factor: Float) {
        speedOld = speed
        speed += (target - speed) * factor
        position += speed
    }

    /** Stands still: no speed, now or in the tick before. */
    fun stop() {
        speedOld = 0f
        speed = 0f
    }

    fun speed(partialTicks: Float): Float = speedOld + (speed - speedOld) * partialTicks
    fun position(partialTicks: Float): Float = position - speed * (1f - partialTicks)

    /** Intermediary names of [position] and [speed]. */
    fun method_48572(partialTicks: Float): Float = position(partialTicks)
    fun method_48570(partialTicks: Float): Float = speed(partialTicks)
}
