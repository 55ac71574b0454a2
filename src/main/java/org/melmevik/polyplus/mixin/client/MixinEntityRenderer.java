/*
 * Changes the name tag text that class_897 returns from method_62426. Marker ghosts get null, and
 * class_742 entities get their tag passed through PolyPlusBadge.decorate along with their
 * method_5667 value.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.melmevik.polyplus.client.PolyPlusBadge;
import org.melmevik.polyplus.client.emotes.duo.MarkerGhost;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hides name tags of marker ghosts and adds the PolyPlus badge to player name tags.
 */
@Mixin(EntityRenderer.class)
public class MixinEntityRenderer {
    @ModifyReturnValue(method = "method_62426", at = @At("RETURN"))
    private Component polyplus$badgeNameTag(Component original, Entity entity) {
        // Ghosts get null even when the original tag is non-null.
        if (MarkerGhost.isGhost(entity)) return null;
        // Null tags and entities other than class_742 pass through unchanged.
        if (original == null || !(entity instanceof AbstractClientPlayer player)) return original;

        return PolyPlusBadge.decorate(original, player.method_5667());
    }
}
