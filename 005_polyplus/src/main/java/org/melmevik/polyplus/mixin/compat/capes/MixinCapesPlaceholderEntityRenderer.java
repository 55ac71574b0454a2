/*
 * When WaveyCapes is loaded, adds a vanilla CapeLayer to the Capes mod's placeholder renderer once
 * its constructor finishes, unless the renderer already has one. The renderer is cast to
 * LivingEntityRendererInvoker for its layer list and to RenderLayerParent for the cape layer's
 * parent.
 */
package org.melmevik.polyplus.mixin.compat.capes;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.mixin.client.cosmetics.LivingEntityRendererInvoker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.cael.capes.render.PlaceholderEntityRenderer", remap = false)
public abstract class MixinCapesPlaceholderEntityRenderer {

    // With WaveyCapes loaded, make sure the placeholder renderer has a cape layer, adding one at the front if missing.
    @Inject(
        method = "<init>(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;Z)V",
        at = @At("TAIL"),
        remap = false,
        require = 0,
        expect = 0
    )
    private void polyplus$restoreCapeLayer(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        // Without waveycapes the layer list is left untouched.
        if(!FabricLoader.getInstance().isModLoaded("waveycapes")) {
            return;
        }
        List<RenderLayer<?, ?>> layers = ((LivingEntityRendererInvoker) (Object) this).polyplus$layers();
        // Stops at the first CapeLayer, so a renderer that already has one never gets a second.
        for(RenderLayer<?, ?> layer : layers) {
            if(layer instanceof CapeLayer) {
                return;
            }
        }
        // Unchecked cast: the generic types are not verified at runtime, so it holds only if the
        // placeholder renderer really parents AvatarRenderState and PlayerModel.
        @SuppressWarnings("unchecked")
        RenderLayerParent<AvatarRenderState, PlayerModel> parent = (RenderLayerParent<AvatarRenderState, PlayerModel>) (Object) this;
        // Index 0 places the new layer ahead of every existing layer; its models and equipment
        // assets come from the constructor's context.
        layers.add(0, new CapeLayer(parent, context.getModelSet(), context.getEquipmentAssets()));
    }
}
