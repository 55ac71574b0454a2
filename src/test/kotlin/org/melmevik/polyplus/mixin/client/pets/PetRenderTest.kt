package org.melmevik.polyplus.mixin.client.pets

import net.minecraft.client.Camera
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.world.entity.Entity
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.pets.PetVisibility
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** The level renderer's entity pass (MixinPetRender) hands the pets the frame's view, so a pet behind the camera is not queued. */
class PetRenderTest {
    @Test
    fun `pets are culled against the frustum the level renderer collected its entities with`() {
        // The camera at the origin, looking along -z.
        val frustum = Frustum(Matrix4f(), Matrix4f().perspective(1.2f, 1f, 0.05f, 100f)).apply { prepare(0.0, 0.0, 0.0) }
        try {
            MixinPetRender().handler("polyplus\$capturePetFrustum", Camera(), frustum, ArrayList<Entity>(), CallbackInfoReturnable<Boolean>("collectVisibleEntities", true))
            assertTrue(PetVisibility.inView(-0.5, -0.5, -5.5, 0.5, 0.5, -4.5), "a pet ahead")
            assertFalse(PetVisibility.inView(-0.5, -0.5, 4.5, 0.5, 0.5, 5.5), "a pet behind")
        } finally {
            PetVisibility.frustum = null
        }
    }
}
