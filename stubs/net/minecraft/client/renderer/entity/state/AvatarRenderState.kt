// Stand-in for Minecraft's player (avatar) render state (host class, not rebuilt): with the score line
// under the name tag and how far the arm swing has gone.
package net.minecraft.client.renderer.entity.state

import net.minecraft.network.chat.Component

open class AvatarRenderState : LivingEntityRenderState() {
    @JvmField var scoreText: Component? = null
    @JvmField var swingAnimation = 0f
}
