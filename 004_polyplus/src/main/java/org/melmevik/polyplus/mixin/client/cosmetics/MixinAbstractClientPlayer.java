/*
 * Extends C_23527099 with per-player emote and cosmetic state, and rewrites several of its
 * results: the cape texture, the skin texture, the skin model name and an FOV multiplier. Each
 * tick runs the superclass tick first and then advances the player's EmoteController. For the
 * cape, CapeResolver picks a source, and the original texture is used when that source returns
 * nothing. The skin texture and the skin model both go through the same override check, so they
 * always switch together. The priority of 1500 sets where these injectors fall relative to other
 * mixins on the same class.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_97147141;

import org.melmevik.polyplus.client.PolyPlusConfig;
import org.melmevik.polyplus.client.cosmetics.CapeResolver;
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache;
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment;
import org.melmevik.polyplus.client.cosmetics.LocalSkinOverride;
import org.melmevik.polyplus.client.cosmetics.MojangCapeService;
import org.melmevik.polyplus.client.cosmetics.MojangSkinService;
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.client.gui.preview.PreviewSkin;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = C_23527099.class, priority = 1500)
public abstract class MixinAbstractClientPlayer extends C_40996800 implements PlayerEmotesAccess, PlayerCosmeticsAccess {
    /**
     * Created lazily by polyplus$emoteController(), so players that never use emotes allocate
     * nothing.
     */
    @Unique
    private EmoteController polyplus$emoteController;
    @Unique
    private CosmeticEquipment polyplus$cosmeticEquipment;

    /**
     * Present only so the class compiles against the superclass constructor.
     */
    private MixinAbstractClientPlayer(C_64041439 world, GameProfile profile) {
        super(world, profile);
    }

    /**
     * Can return null; every caller in this class checks for null before use.
     */
    @Shadow
    protected abstract C_97147141 m_96591750();

    @Override
    public EmoteController polyplus$emoteController() {
        // Built on the first call, then the same instance is returned for the rest of this player
        // object's life.
        EmoteController controller = this.polyplus$emoteController;
        if (controller == null) {
            controller = new EmoteController();
            this.polyplus$emoteController = controller;
        }
        return controller;
    }

    @Override
    public CosmeticEquipment polyplus$cosmeticEquipment() {
        // Same lazy pattern as the emote controller: one instance per player, created on first
        // request.
        CosmeticEquipment equipment = this.polyplus$cosmeticEquipment;
        if (equipment == null) {
            equipment = new CosmeticEquipment();
            this.polyplus$cosmeticEquipment = equipment;
        }
        return equipment;
    }

    @Override
    public void m_24884718() {
        super.m_24884718();
        // The cast through Object is needed because the compiler sees the mixin class, while at
        // runtime this is the C_23527099 instance.
        this.polyplus$emoteController().tick((C_23527099) (Object) this);
    }

    /**
     * Replaces the cape texture with the source chosen by {@link CapeResolver}; NONE hides the cape
     * and any other result passes the original through.
     */
    @ModifyReturnValue(method = "m_73214921", at = @At("RETURN"))
    private C_22168528 polyplus$replaceCapeTexture(C_22168528 original) {
        UUID playerId = ((C_23527099) (Object) this).m_90846921();
        // A missing original cape reaches CapeResolver as null rather than throwing.
        return switch (CapeResolver.decide(playerId, original == null ? null : original.m_28565097())) {
            // When the chosen source's lookup returns null, the original cape is kept. For
            // example, if getCapeTexture has nothing for this player, the vanilla cape still
            // shows.
            case POLYPLUS -> polyplus$orOriginal(CosmeticAssetCache.getCapeTexture(playerId), original);
            case MOJANG -> polyplus$orOriginal(MojangCapeService.localCapeTexture(), original);
            case VANILLA -> {
                // VANILLA ignores the incoming value and reads the cape straight from the shadowed
                // info. If that info is absent, the result is null.
                C_97147141 info = m_96591750();
                yield info == null ? null : info.m_32742639();
            }
            case NONE -> null;
            default -> original;
        };
    }

    /** The local skin override's texture, when one applies. */
    @ModifyReturnValue(method = "m_68930603()Lnet/minecraft/unmapped/C_22168528;", at = @At("RETURN"))
    private C_22168528 polyplus$replaceSkinTexture(C_22168528 original) {
        PreviewSkin skin = polyplus$localSkin();
        return skin != null ? skin.getTexture() : original;
    }

    /** The local skin override's model, paired with {@link #polyplus$replaceSkinTexture}. */
    @ModifyReturnValue(method = "m_63406370", at = @At("RETURN"))
    private String polyplus$replaceSkinModel(String original) {
        PreviewSkin skin = polyplus$localSkin();
        if (skin == null) return original;
        // The original model name is dropped whenever an override applies, so the texture and the
        // model always come from the same PreviewSkin.
        return skin.getSlim() ? "slim" : "default";
    }

    /** The local skin override, unless Mojang's own skin is known and not stale — see {@link MojangSkinService#isStaleLocalSkin}. */
    @Unique
    private PreviewSkin polyplus$localSkin() {
        UUID playerId = ((C_23527099) (Object) this).m_90846921();
        PreviewSkin skin = LocalSkinOverride.forPlayer(playerId);
        if (skin == null) return null;
        C_97147141 info = m_96591750();
        // Worked cases: info null gives the override; info present and reported stale gives the
        // override; info present and not stale gives null, so the original skin is kept.
        return info != null && !MojangSkinService.isStaleLocalSkin(playerId, info.m_29959732().toString()) ? null : skin;
    }

    @Unique
    private static C_22168528 polyplus$orOriginal(C_22168528 cape, C_22168528 original) {
        return cape != null ? cape : original;
    }

    /**
     * Keeps the FOV modifier at 1 when dynamic FOV is disabled.
     */
    @Inject(method = "m_92598320", at = @At("HEAD"), cancellable = true)
    private void polyplus$disableDynamicFov(CallbackInfoReturnable<Float> cir) {
        // Setting the return value at HEAD cancels the rest of the method, so the normal
        // computation never runs while the option is off.
        if (!PolyPlusConfig.getDynamicFov()) {
            cir.setReturnValue(1.0f);
        }
    }
}
