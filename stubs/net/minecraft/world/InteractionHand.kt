// Stand-in for Minecraft's hand enum (host class, not rebuilt): the hand a swing or use is made with.
package net.minecraft.world

enum class InteractionHand {
    MAIN_HAND,
    OFF_HAND,
}
