// Stand-in for Minecraft 1.8.9's particle (EntityFX; host class, not rebuilt, hashed name): its lifetime in ticks.
package net.minecraft.unmapped

open class C_47540058 {
    @JvmField
    protected var f_89727493 = 20
}
