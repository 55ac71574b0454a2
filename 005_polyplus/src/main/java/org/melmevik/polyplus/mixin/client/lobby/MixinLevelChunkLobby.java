/*
 * Gates block entity creation in a LevelChunk on the lobby's state. The chunk's own level,
 * shadowed from LevelChunk, is used to tell whether the chunk belongs to the lobby scene.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.melmevik.polyplus.client.lobby.LobbyRegistries;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class MixinLevelChunkLobby {

    /**
     * The chunk's final level field. It is read only to compare against the lobby scene's level.
     */
    @Shadow @Final Level level;

    // no block entities in lobby scene chunks while the lobby components are not bound
    @Inject(method = "createBlockEntity", at = @At("HEAD"), cancellable = true)
    private void polyplus$noLobbyBlockEntitiesUnbound(BlockPos pos, CallbackInfoReturnable<BlockEntity> cir) {
        // componentsBound is checked first, so isSceneLevel is called only while the components
        // are unbound. Once they are bound, every chunk creates block entities through the vanilla
        // path.
        if (!LobbyRegistries.componentsBound() && LobbyScene.INSTANCE.isSceneLevel(this.level)) {
            // Setting the return value at HEAD cancels the vanilla method, so this call creates no
            // block entity at that position.
            cir.setReturnValue(null);
        }
    }
}
