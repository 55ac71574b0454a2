/*
 * Serves shader sources requested under the lobby prefix by loading the matching normal source and
 * patching it for the wave effect. For example, "sodium:polyplus_lobby/x.vsh" loads "sodium:x.vsh"
 * and patches it as vertex code.
 */
package org.melmevik.polyplus.mixin.compat.argentum;

import org.embeddedt.embeddium.impl.render.shader.ShaderLoader;
import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org/embeddedt/embeddium/impl/render/shader/ShaderLoader", remap = false)
public class MixinCeleritasShaderLoaderLobby {
    @Unique
    private static final String POLYPLUS_LOBBY_PREFIX = "sodium:polyplus_lobby/";

    @Inject(
            method = "getShaderSource(Ljava/lang/String;)Ljava/lang/String;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private static void polyplus$lobbySource(String name, CallbackInfoReturnable<String> cir) {
        if (!name.startsWith(POLYPLUS_LOBBY_PREFIX)) {
            return;
        }

        String path = name.substring(POLYPLUS_LOBBY_PREFIX.length());
        // The rebuilt name lacks the prefix, so this nested call falls through to the original
        // loader.
        String source = ShaderLoader.getShaderSource("sodium:" + path);
        // Names not ending in ".vsh" are all patched as fragment code.
        String patched = name.endsWith(".vsh")
                ? LobbySodiumWave.patchVertex(source, LobbySodiumWave.Flavour.CELERITAS)
                : LobbySodiumWave.patchFragment(source, LobbySodiumWave.Flavour.CELERITAS);
        // A null patch result falls back to the unpatched source.
        cir.setReturnValue(patched != null ? patched : source);
    }
}
