// Stand-in for the Capes mod's preview player (another mod, not served): the profile, skin, arm model and
// cape state its menu's preview shows, static fields taken from the game's account when the preview is
// first shown. Each getter reads them through the listed MixinCapesPlaceholderEntity's hooks, as the
// merged class does; the cape is loaded through Capes' player handlers while it isn't yet.
package me.cael.capes.render;

import com.mojang.authlib.GameProfile;
import me.cael.capes.handler.PlayerHandler;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import org.melmevik.polyplus.mixin.compat.capes.MixinCapesPlaceholderEntity;

public final class PlaceholderEntity {
    private static final MixinCapesPlaceholderEntity MERGED = new MixinCapesPlaceholderEntity() {};

    private static final GameProfile gameProfile = Minecraft.getInstance().getGameProfile();
    private static final PlayerSkin skin = DefaultPlayerSkin.get(gameProfile.getId());
    private static final boolean slim = skin.model() == PlayerModelType.SLIM;
    private static boolean capeLoaded = false;

    private PlaceholderEntity() {
    }

    private static GameProfile profile() {
        return (GameProfile) MixinHandlers.INSTANCE.call(MERGED, "polyplus$currentProfile", gameProfile);
    }

    private static PlayerSkin shownSkin() {
        return (PlayerSkin) MixinHandlers.INSTANCE.call(MERGED, "polyplus$currentSkin", skin);
    }

    public static GameProfile getGameProfile() {
        return profile();
    }

    public static PlayerSkin getSkin() {
        return shownSkin();
    }

    public static Identifier getSkinTexture() {
        return shownSkin().body().texturePath();
    }

    public static boolean getSlim() {
        return (boolean) MixinHandlers.INSTANCE.call(MERGED, "polyplus$currentSlim", slim);
    }

    /** The cape of the previewed profile: its handler's, loaded first while it isn't; else its skin's. */
    public static Identifier getCapeTexture() {
        GameProfile profile = profile();
        PlayerSkin shown = shownSkin();
        if (!(boolean) MixinHandlers.INSTANCE.call(MERGED, "polyplus$reloadCapeForAccount", capeLoaded)) {
            PlayerHandler.Companion.onLoadTexture(profile);
            capeLoaded = true;
        }
        PlayerHandler handler = PlayerHandler.Companion.getInstances().get(profile.getId());
        if (handler != null && handler.getHasCape()) return handler.getCape();
        return shown.cape() == null ? null : shown.cape().texturePath();
    }

    /** The elytra is drawn with the previewed profile's cape, when its handler has one. */
    public static Identifier getElytraTexture() {
        PlayerHandler handler = PlayerHandler.Companion.getInstances().get(profile().getId());
        return handler != null && handler.getHasCape() ? handler.getCape() : null;
    }
}
