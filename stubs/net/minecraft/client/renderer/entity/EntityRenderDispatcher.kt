// Stand-in for Minecraft's entity render dispatcher (host class, not rebuilt; no GPU here): extracts an
// entity's render state for a frame (its id, interpolated position and age), tells how far an entity is
// from the camera and submits a state to a frame's node storage. Each resource reload makes its player
// renderers (wide and slim arms) again, as the game does.
package net.minecraft.client.renderer.entity

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.PlayerModelType

class EntityRenderDispatcher {
    /** The player renderers by arm model, made on each resource reload. */
    var playerRenderers: Map<PlayerModelType, AvatarRenderer> = emptyMap()
        private set

    fun onResourceManagerReload(manager: ResourceManager) {
        val context = EntityRendererProvider.Context()
        playerRenderers = PlayerModelType.entries.associateWith { AvatarRenderer(context, it == PlayerModelType.SLIM) }
    }

    /** Legacy (hashed) names of the viewer's position: the main camera's. */
    val f_38088493: Double get() = viewer().x
    val f_85335818: Double get() = viewer().y
    val f_51446732: Double get() = viewer().z

    private fun viewer() = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().position()

    /** The squared distance from the camera to [entity]. */
    fun distanceToSqr(entity: Entity): Double = entity.distanceToSqr(viewer())

    /** Intermediary name of [distanceToSqr]. */
    fun method_23168(entity: Entity): Double = distanceToSqr(entity)

    fun extractEntity(entity: Entity, partialTicks: Float): EntityRenderState = EntityRenderState().apply {
        id = entity.id
        x = entity.xo + (entity.getX() - entity.xo) * partialTicks
        y = entity.yo + (entity.getY() - entity.yo) * partialTicks
        z = entity.zo + (entity.getZ() - entity.zo) * partialTicks
        ageInTicks = entity.tickCount + partialTicks
        isInvisible = entity.isInvisible()
    }

    fun submit(
        state: EntityRenderState,
        camera: CameraRenderState,
        x: Double,
        y: Double,
        z: Double,
        poseStack: PoseStack,
        storage: SubmitNodeStorage,
    ) {
        storage.submitted.add(state)
    }
}
