package org.melmevik.polyplus.mixin.client.cosmetics;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the living entity renderer's add-layer method (unmapped {@code m_90184350}) so our
 * cosmetic / emote render layers can be registered from outside this class.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {
    /**
     * Layers are added through the renderer's own method rather than straight into the list, so
     * whatever that method does still runs.
     */
    @Invoker("m_90184350")
    boolean polyplus$invokeAddLayer(RenderLayer<?, ?> layer);

    /**
     * Exposes the renderer's layer list.
     */
    @Accessor("f_75827670")
    List<RenderLayer<?, ?>> polyplus$layers();
}
