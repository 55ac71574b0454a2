/*
 * Attaches per-player emote, cosmetic and cape state to class_742 instances. The emote controller
 * and cosmetic equipment are created lazily by their access getters, so the tick hook and any
 * renderer that asks for them share one instance per player. Each method_5773 call advances that
 * controller and the linked outfits. Each method_52814 result is passed through a per-player skin
 * cache keyed by the profile id.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment;
import org.melmevik.polyplus.client.cosmetics.PlayerSkinCache;
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.compat.LinkedModOutfits;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_742.class, priority = 1500)
public abstract class MixinAbstractClientPlayer implements PlayerEmotesAccess, PlayerCosmeticsAccess {
    @Shadow
    private class_640 field_3901;

    @Unique
    private EmoteController polyplus$emoteController;

    @Unique
    private CosmeticEquipment polyplus$cosmeticEquipment;

    /**
     * Created with the instance rather than lazily, so the cape hook can use it without a null
     * check.
     */
    @Unique
    private final PlayerSkinCache polyplus$skinCache = new PlayerSkinCache();

    @Override
    public EmoteController polyplus$emoteController() {
        // Null until first requested; whichever caller comes first, tick or render, creates it,
        // and later calls return that same object.
        if (polyplus$emoteController == null) {
            polyplus$emoteController = new EmoteController();
        }
        return polyplus$emoteController;
    }

    @Override
    public CosmeticEquipment polyplus$cosmeticEquipment() {
        if (polyplus$cosmeticEquipment == null) {
            polyplus$cosmeticEquipment = new CosmeticEquipment();
        }
        return polyplus$cosmeticEquipment;
    }

    @Inject(method = "method_5773", at = @At("RETURN"))
    private void polyplus$tickEmote(CallbackInfo ci) {
        // Each player instance ticks its own emote controller and linked outfits.
        class_742 self = (class_742) (Object) this;
        polyplus$emoteController().tick(self);
        LinkedModOutfits.tick(self, self.method_5667(), self.field_6012);
    }

    @ModifyReturnValue(method = "method_52814", at = @At("RETURN"))
    private class_8685 polyplus$replaceCapeTexture(class_8685 original) {
        // With no field_3901 there is no profile to key the cache on, so the vanilla value is
        // returned unchanged.
        if (field_3901 == null) {
            return original;
        }
        GameProfile profile = field_3901.method_2966();
        UUID player = profile.id();
        return polyplus$skinCache.apply(player, profile, original);
    }
}
