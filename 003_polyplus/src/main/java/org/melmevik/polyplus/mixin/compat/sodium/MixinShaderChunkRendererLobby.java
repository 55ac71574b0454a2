/*
 * Swaps Sodium's chunk shader programs for lobby variants while LobbySodiumWave reports active,
 * and updates their wave uniform each time the renderer begins. The compileProgram hook returns a
 * cached lobby program for the same options, or builds one through the reflected private
 * createShader using the lobby shader path, keeping it only if it binds the wave uniform. Two maps
 * hold the shared state: options to program, for reuse, and program to uniform, so begin can find
 * the uniform of whichever program is bound. delete frees every lobby program and empties both
 * maps.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformFloat2v;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public abstract class MixinShaderChunkRendererLobby {
    @Unique
    private static final Logger polyplus$LOGGER = LogManager.getLogger("PolyPlus/Lobby");
    /**
     * Passed to createShader; it carries the polyplus_lobby/ prefix that MixinShaderLoaderLobby
     * redirects to patched sources.
     */
    @Unique
    private static final String polyplus$LOBBY_PATH = "polyplus_lobby/block_layer_opaque";
    /**
     * The patched shaders must declare this two-float uniform; a program that lacks it is deleted
     * and reported.
     */
    @Unique
    private static final String polyplus$WAVE_UNIFORM = "u_PolyLobbyWave";

    /**
     * Only successful builds are stored, so a failed build is tried again on the next compile with
     * the same options.
     */
    @Unique
    private final Map<ChunkShaderOptions, GlProgram<ChunkShaderInterface>> polyplus$lobbyPrograms = new HashMap<>();

    /**
     * Identity keys, because begin looks up the raw Object read from activeProgram and must match
     * the exact program instance built here.
     */
    @Unique
    private final Map<GlProgram<ChunkShaderInterface>, GlUniformFloat2v> polyplus$waveUniforms = new IdentityHashMap<>();

    // ShaderChunkRenderer's createShader and activeProgram are private; reach
    // them once via reflection, and report a failure if they can't be found.
    @Unique
    private static boolean polyplus$resolved;

    /**
     * Null until resolve succeeds and after any failed resolve; resolve's result is whether this
     * handle exists.
     */
    @Unique
    private static MethodHandle polyplus$createShader;

    /**
     * begin tests this for null, so a failed resolve turns off the uniform updates too.
     */
    @Unique
    private static MethodHandle polyplus$activeProgram;

    /**
     * The flag is set before the attempt, so the reflection runs at most once and a failure is
     * reported once, never retried; later calls only report whether createShader was found.
     */
    @Unique
    private static boolean polyplus$resolve() {
        if (!polyplus$resolved) {
            polyplus$resolved = true;
            try {
                Method create = ShaderChunkRenderer.class.getDeclaredMethod("createShader", String.class, ChunkShaderOptions.class);
                create.setAccessible(true);
                Field active = ShaderChunkRenderer.class.getDeclaredField("activeProgram");
                active.setAccessible(true);
                // The setAccessible calls above are what let this class's lookup unreflect the
                // private members.
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                polyplus$activeProgram = lookup.unreflectGetter(active);
                polyplus$createShader = lookup.unreflect(create);
            } catch (Throwable error) {
                // Both are cleared, so a partial success (getter found, createShader not) also
                // leaves begin disabled.
                polyplus$createShader = null;
                polyplus$activeProgram = null;
                LobbySodiumWave.fail("Sodium's ShaderChunkRenderer has no createShader(String, ChunkShaderOptions) or activeProgram", error);
            }
        }
        return polyplus$createShader != null;
    }

    // While the lobby wave is active, swap Sodium's chunk program for the
    // lobby's, built through Sodium's own createShader. A program without the
    // wave uniform is discarded so Sodium keeps its own.
    @Inject(method = "compileProgram(Lnet/caffeinemc/mods/sodium/client/render/chunk/shader/ChunkShaderOptions;)Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram;", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$lobbyProgram(ChunkShaderOptions options, CallbackInfoReturnable<GlProgram<ChunkShaderInterface>> cir) {
        // Outside the lobby wave, Sodium compiles its own program.
        if (!LobbySodiumWave.active()) return;
        GlProgram<ChunkShaderInterface> program = polyplus$lobbyPrograms.get(options);
        // On a cache miss, build now; a null result (failed build, missing uniform or ended wave)
        // lets Sodium's compileProgram run as usual.
        if (program == null) program = polyplus$buildLobbyProgram(options);
        if (program != null) cir.setReturnValue(program);
    }

    /**
     * Builds, checks and caches one lobby program, returning null on any failure so the caller
     * falls back to Sodium.
     */
    @SuppressWarnings("unchecked")
    @Unique
    private GlProgram<ChunkShaderInterface> polyplus$buildLobbyProgram(ChunkShaderOptions options) {
        if (!polyplus$resolve()) return null;
        GlProgram<ChunkShaderInterface> program;
        GlUniformFloat2v wave;
        try {
            // Invoked as an instance call on this renderer, with the lobby path in place of the
            // usual shader path.
            program = (GlProgram<ChunkShaderInterface>) polyplus$createShader.invoke(this, polyplus$LOBBY_PATH, options);
            wave = program.bindUniformOptional(polyplus$WAVE_UNIFORM, GlUniformFloat2v::new);
        } catch (Throwable error) {
            LobbySodiumWave.fail("building the lobby chunk program", error);
            return null;
        }
        // The wave is checked again after building; if it has ended, the new program is deleted
        // without a report, and only a missing uniform counts as a failure.
        if (wave == null || !LobbySodiumWave.active()) {
            program.delete();
            if (wave == null) LobbySodiumWave.fail("the lobby chunk program has no " + polyplus$WAVE_UNIFORM, null);
            return null;
        }
        // Both maps are filled together, so every cached program has a uniform entry for begin.
        polyplus$lobbyPrograms.put(options, program);
        polyplus$waveUniforms.put(program, wave);
        polyplus$LOGGER.info("Built Sodium lobby chunk program for pass {}", options.pass());
        return program;
    }

    // Update the wave uniform while Sodium has a lobby program bound.
    @Inject(method = "begin", at = @At("TAIL"), remap = false, require = 0, expect = 0)
    private void polyplus$lobbyWave(CallbackInfo ci) {
        // Quick exit when no lobby program exists or the activeProgram getter was not resolved.
        if (polyplus$waveUniforms.isEmpty() || polyplus$activeProgram == null) return;
        Object active;
        try {
            active = polyplus$activeProgram.invoke(this);
        } catch (Throwable error) {
            // A failed read skips only this update.
            return;
        }
        // Sodium's own programs are not in the map and yield null, so only lobby programs are
        // written.
        GlUniformFloat2v wave = polyplus$waveUniforms.get(active);
        // x carries the seconds and y the aim; the vertex patch in MixinShaderLoaderLobby tests
        // u_PolyLobbyWave.x >= 0.0.
        if (wave != null) wave.set(LobbySodiumWave.seconds(), LobbySodiumWave.aim());
    }

    @Inject(method = "delete", at = @At("TAIL"), remap = false, require = 0, expect = 0)
    private void polyplus$deleteLobbyPrograms(CallbackInfo ci) {
        // Lobby programs are deleted only here or during building, so the renderer's delete must
        // free them; clearing both maps then stops begin from touching freed programs.
        polyplus$lobbyPrograms.values().forEach(GlProgram::delete);
        polyplus$lobbyPrograms.clear();
        polyplus$waveUniforms.clear();
    }
}
