/*
 * Works in two steps on Sodium's ShaderLoader: loadShader's id argument is rewritten from the
 * sodium lobby prefix to the polyplus namespace, and getShaderSource then answers those polyplus
 * ids itself. It reads the matching Sodium blocks/ source, patches it through LobbySodiumWave, and
 * returns the unpatched source when patching yields null.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.class_2960;

import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Redirect only our "sodium:polyplus_lobby/..." requests to
// "polyplus:sodium_lobby/...", and build their source by patching Sodium's own
// block shaders, so ordinary Sodium pipelines keep working.
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public abstract class MixinShaderLoaderLobby {
    @Unique
    private static final String polyplus$REQUEST = "polyplus_lobby/";
    @Unique
    private static final String polyplus$NAMESPACE = "polyplus";
    @Unique
    private static final String polyplus$LOBBY = "sodium_lobby/";
    @Unique
    private static final Pattern polyplus$CHUNK_FADE = Pattern.compile("\\bfadeFactor\\s*=\\s*([^;]*);");

    @ModifyVariable(method = "loadShader", at = @At("HEAD"), argsOnly = true, remap = false, require = 0, expect = 0)
    private static class_2960 polyplus$lobbyShaderId(class_2960 name) {
        // Example: sodium:polyplus_lobby/x becomes polyplus:sodium_lobby/x; every other id passes
        // through unchanged.
        if (!"sodium".equals(name.method_12836()) || !name.method_12832().startsWith(polyplus$REQUEST)) return name;
        return class_2960.method_60655(polyplus$NAMESPACE, polyplus$LOBBY + name.method_12832().substring(polyplus$REQUEST.length()));
    }

    @Inject(method = "getShaderSource", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$lobbyShaderSource(class_2960 name, CallbackInfoReturnable<String> cir) {
        if (!polyplus$NAMESPACE.equals(name.method_12836()) || !name.method_12832().startsWith(polyplus$LOBBY)) return;
        String file = name.method_12832().substring(polyplus$LOBBY.length());
        // This calls back into getShaderSource with a sodium id, which the guard above lets
        // through to Sodium.
        String source = ShaderLoader.getShaderSource(class_2960.method_60655("sodium", "blocks/" + file));
        String patched;
        if (file.endsWith(".vsh")) {
            patched = LobbySodiumWave.patchVertex(source, LobbySodiumWave.Flavour.GL);
            // Applied only after a successful vertex patch: "fadeFactor = a * b;" becomes
            // "fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : (a * b);", so chunks draw fully faded
            // in while x is non-negative.
            if (patched != null) patched = polyplus$CHUNK_FADE.matcher(patched).replaceAll("fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : ($1);");
        } else {
            // Sources containing the GL_DIFFUSE fragment anchor are patched with that flavour; all
            // others use GL.
            patched = LobbySodiumWave.patchFragment(source, source.contains(LobbySodiumWave.Flavour.GL_DIFFUSE.getFragmentAnchor()) ? LobbySodiumWave.Flavour.GL_DIFFUSE : LobbySodiumWave.Flavour.GL);
        }
        cir.setReturnValue(patched != null ? patched : source);
    }
}
