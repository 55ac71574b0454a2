/*
 * While the lobby scene is active, stops the targeted world renderer from drawing block entities
 * that the scene still hides. Each draw call is checked on its own, so hidden and shown entities
 * can be mixed in one list.
 */
package org.melmevik.polyplus.mixin.compat.argentum;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.unmapped.C_40735137;
import net.minecraft.unmapped.C_73390696;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies only when the target class is present at runtime; with require and expect at zero, a
 * missing call site is skipped without an error.
 */
@Pseudo
@Mixin(targets = "dev.rdh.argentum.impl.render.terrain.ArgentumWorldRenderer", remap = false)
public class MixinCeleritasBlockEntityLobby {
    /**
     * The wrapped dispatcher call runs only when the handler returns true, so returning false
     * drops that one entity's draw.
     */
    @WrapWithCondition(
            method = "renderBlockEntityList(Ljava/util/List;Ljava/lang/Float;)V",
            at = @At(
                    value = "INVOKE",
		    target = "Lnet/minecraft/unmapped/C_73390696;m_21260670(Lnet/minecraft/unmapped/C_40735137;FI)V",
		    remap = true
            ),
            remap = false,
            require = 0,
            expect = 0
    )
    private boolean polyplus$hideUnrevealed(C_73390696 dispatcher, C_40735137 blockEntity, float tickDelta, int destroyProgress) {
        // Passes the two values read through m_98430793() to LobbyScene.unrevealed unchanged and
        // negates the answer: unrevealed means skip.
        return !LobbyScene.unrevealed(blockEntity.m_98430793().m_32364273(), blockEntity.m_98430793().m_23514936());
    }
}
