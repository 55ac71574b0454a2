/*
 * Attaches emote, cosmetic and cape state to every class_742 instance and drives that state from
 * the entity's own methods. The emote controller and cosmetic equipment are created on first
 * request and reused afterwards, while the skin cache is built along with the player. Each call of
 * method_5773 ends by ticking the emote controller and the linked outfits. Every class_8685
 * returned by method_52814 passes through the skin cache, so the caller can receive a replaced
 * cape.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment;
import org.melmevik.polyplus.client.cosmetics.PlayerSkinCache;
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess;
import org.melmevik.polyplus.client.cosmetics.capes.CapeCache;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.compat.LinkedModOutfits;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the per-player {@link EmoteController} and {@link CosmeticEquipment} and swaps in cape textures from the player's skin cache.
 */
@Mixin(value = AbstractClientPlayer.class, priority = 1500)
public abstract class MixinAbstractClientPlayer implements PlayerEmotesAccess, PlayerCosmeticsAccess, PlayerCapeAccess {
    /**
     * Shadowed class_640 field; it can be null, and in that case the cape hook returns vanilla's
     * result untouched.
     */
    @Shadow private PlayerInfo field_3901;

    /**
     * Set only by polyplus$emoteController(), and all code here reads it through that method, so
     * every caller gets a non-null instance.
     */
    @Unique private EmoteController polyplus$emoteController;
    @Unique private CosmeticEquipment polyplus$cosmeticEquipment;
    @Unique private final PlayerSkinCache polyplus$skinCache = new PlayerSkinCache();

    /**
     * Returns the cached controller, creating and storing one on the first call, so the tick hook
     * and the renderer mixins share the same instance.
     */
    @Override
    public EmoteController polyplus$emoteController() {
        EmoteController controller = polyplus$emoteController;
        if (controller == null) polyplus$emoteController = controller = new EmoteController();
        return controller;
    }

    /**
     * Uses the same lazy pattern as the emote controller: the first call creates the equipment and
     * later calls return that same object.
     */
    @Override
    public CosmeticEquipment polyplus$cosmeticEquipment() {
        CosmeticEquipment equipment = polyplus$cosmeticEquipment;
        if (equipment == null) polyplus$cosmeticEquipment = equipment = new CosmeticEquipment();
        return equipment;
    }

    /**
     * Delegates to the skin cache, which owns the cape data.
     */
    @Override
    public CapeCache polyplus$capeCache() {
        return polyplus$skinCache.getCapes();
    }

    /**
     * Runs at each return of method_5773, so the emote advances after vanilla's own update for
     * that call.
     */
    @Inject(method = "method_5773", at = @At("RETURN"))
    private void polyplus$tickEmote(final CallbackInfo ci) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        polyplus$emoteController().tick(self);
        // Passes the player to the linked-outfit tick along with its method_5667 result and its
        // field_6012 value.
        LinkedModOutfits.tick(self, self.method_5667(), self.tickCount);
    }

    /**
     * Post-processes the class_8685 that method_52814 returns. Using the profile and its UUID, the
     * skin cache decides whether to return the texture unchanged or with another cape.
     */
    @ModifyReturnValue(method = "method_52814", at = @At("RETURN"))
    private PlayerSkin polyplus$replaceCapeTexture(final PlayerSkin original) {
        // Without a class_640 there is no GameProfile to key the cache, so the original texture is
        // returned unchanged.
        if (this.field_3901 == null) return original;
        final GameProfile profile = this.field_3901.method_2966();
        final UUID player = profile.getId();
        return this.polyplus$skinCache.apply(player, profile, original);
    }
}
