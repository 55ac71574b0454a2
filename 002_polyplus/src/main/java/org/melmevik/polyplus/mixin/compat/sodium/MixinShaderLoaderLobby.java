/*
 * Two Sodium loader hooks work together: the shader identifier passed to loadShader is rewritten
 * from sodium:polyplus_lobby/… to polyplus:sodium_lobby/…, and getShaderSource answers that
 * rewritten identifier with Sodium's blocks/ source for the same file, patched for the lobby wave.
 * Vertex sources get the wave patch and then a fade-in override. Fragment sources get a flavour
 * chosen by anchor text. A failed patch falls back to the unpatched source.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirects Sodium's {@code polyplus_lobby/} shader requests to {@code polyplus:sodium_lobby/},
 * whose source is Sodium's own {@code blocks/} shader with the lobby wave patched in. A patch that
 * misses leaves the source unchanged - see {@link LobbySodiumWave#patchVertex}.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public abstract class MixinShaderLoaderLobby {
    /**
     * Example: sodium:polyplus_lobby/block_layer_opaque becomes
     * polyplus:sodium_lobby/block_layer_opaque after the 15-character prefix is cut off.
     */
    @Unique private static final String polyplus$REQUEST = "polyplus_lobby/";
    @Unique private static final String polyplus$NAMESPACE = "polyplus";
    @Unique private static final String polyplus$LOBBY = "sodium_lobby/";

    /** Matches the chunk fade assignment in Sodium's vertex shader. */
    @Unique private static final Pattern polyplus$CHUNK_FADE = Pattern.compile("\\bfadeFactor\\s*=\\s*([^;]*);");

    @ModifyVariable(method = "loadShader", at = @At("HEAD"), argsOnly = true, remap = false, require = 0, expect = 0)
    private static Identifier polyplus$lobbyShaderId(Identifier name) {
        // Identifiers in any other namespace or path pass through unchanged.
        if ("sodium".equals(name.getNamespace()) && name.getPath().startsWith(polyplus$REQUEST)) {
            return Identifier.fromNamespaceAndPath(polyplus$NAMESPACE,
                polyplus$LOBBY + name.getPath().substring(polyplus$REQUEST.length()));
        }
        return name;
    }

    @Inject(method = "getShaderSource", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$lobbyShaderSource(Identifier name, CallbackInfoReturnable<String> cir) {
        // Everything outside polyplus:sodium_lobby/ falls through to Sodium's own getShaderSource.
        if (!polyplus$NAMESPACE.equals(name.getNamespace()) || !name.getPath().startsWith(polyplus$LOBBY)) return;
        String file = name.getPath().substring(polyplus$LOBBY.length());
        // This nested call uses the sodium namespace, so the guard above returns at once and the
        // hook does not recurse.
        String source = ShaderLoader.getShaderSource(Identifier.fromNamespaceAndPath("sodium", "blocks/" + file));
        String patched;
        // The file extension decides the branch, and any file not ending in .vsh is treated as a
        // fragment shader.
        if (file.endsWith(".vsh")) {
            // While the wave uniform is set (x >= 0), chunks skip the fade-in.
            patched = LobbySodiumWave.patchVertex(source, LobbySodiumWave.Flavour.GL);
            if (patched != null) {
                // The captured $1 keeps the original expression. For example, "fadeFactor = f;"
                // becomes "fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : (f);". A source with no
                // match is left as it is.
                patched = polyplus$CHUNK_FADE.matcher(patched).replaceAll("fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : ($1);");
            }
        } else {
            // The diffuse flavour is used only when the source contains that flavour's fragment
            // anchor, and GL is used otherwise.
            LobbySodiumWave.Flavour fragment = source.contains(LobbySodiumWave.Flavour.GL_DIFFUSE.getFragmentAnchor())
                ? LobbySodiumWave.Flavour.GL_DIFFUSE : LobbySodiumWave.Flavour.GL;
            patched = LobbySodiumWave.patchFragment(source, fragment);
        }
        cir.setReturnValue(patched != null ? patched : source);
    }
}
