// Stand-in for Minecraft's particle engine (host class, not rebuilt): the level particles spawn in.
// No particle is simulated or drawn here (no renderer), so a spawn makes none.
package net.minecraft.client.particle

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.particles.ParticleOptions

class ParticleEngine(private var level: ClientLevel?, private val resources: ParticleResources) :
    org.melmevik.polyplus.mixin.client.access.ParticleEngineAccessor {
    /** ParticleEngineAccessor's getter (the game's field is resourceManager), as Mixin merges it. */
    override fun `polyplus$resources`(): ParticleResources = resources

    fun setLevel(level: ClientLevel?) {
        this.level = level
    }

    fun tick() {}

    /** The particle spawned, of which the stand-in makes none. */
    fun createParticle(options: ParticleOptions, x: Double, y: Double, z: Double, dx: Double, dy: Double, dz: Double): Any? = null
}
