/*
 * While the lobby wave is active, Sodium's chunk program compilation is cancelled at its start and
 * answered with a lobby program, reused from a per-options cache or built by reflectively calling
 * Sodium's createShader with the lobby shader path. Each built program is kept with its wave
 * uniform in an identity map, so after every begin the currently active program can be looked up
 * and given the wave values. The reflective handles are resolved once, are static, and are shared
 * by all renderer instances. On delete, the lobby programs are deleted and both maps are emptied.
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

/**
 * Swaps Sodium's chunk program for a lobby variant carrying the wave uniform while the lobby wave
 * is active.
 *
 * <p>Built lazily, once per {@link ChunkShaderOptions}, and swapped at {@code compileProgram}
 * HEAD. The wave uniform is uploaded after {@code begin} for whichever lobby program is active.
 *
 * <p>{@code createShader} and {@code activeProgram} are reached reflectively in
 * {@link MixinShaderChunkRendererLobby#polyplus$resolve}; a miss is reported and the lobby program
 * is skipped instead of crashing the mixin.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public abstract class MixinShaderChunkRendererLobby {
    @Unique private static final Logger polyplus$LOGGER = LogManager.getLogger("PolyPlus/Lobby");

    /**
     * This path goes to createShader; MixinShaderLoaderLobby rewrites requests under
     * polyplus_lobby/ to polyplus:sodium_lobby/ and serves a patched copy of Sodium's blocks/
     * source.
     */
    @Unique private static final String polyplus$LOBBY_PATH = "polyplus_lobby/block_layer_opaque";
    /**
     * Must match the uniform name the patched vertex shader reads, which the loader mixin writes
     * literally as u_PolyLobbyWave.
     */
    @Unique private static final String polyplus$WAVE_UNIFORM = "u_PolyLobbyWave";

    /** Resolve once: a miss is remembered. */
    @Unique private static boolean polyplus$resolved;
    /**
     * Both handles stay null if resolution failed, and later calls read that null as the failure.
     */
    @Unique private static MethodHandle polyplus$createShader;
    @Unique private static MethodHandle polyplus$activeProgram;

    /** Lobby programs, one per shader options. */
    @Unique
    private final Map<ChunkShaderOptions, GlProgram<ChunkShaderInterface>> polyplus$lobbyPrograms = new HashMap<>();

    /** Identity map: programs are looked up by instance. */
    @Unique
    private final Map<GlProgram<ChunkShaderInterface>, GlUniformFloat2v> polyplus$waveUniforms = new IdentityHashMap<>();

    /**
     * Returns whether createShader could be reached, doing the reflection only on the first call.
     * A failed first call is reported once, and every later call returns false without trying
     * again.
     */
    @Unique
    private static boolean polyplus$resolve() {
        if (polyplus$resolved) return polyplus$createShader != null;
        polyplus$resolved = true;
        try {
            Method create = ShaderChunkRenderer.class
                .getDeclaredMethod("createShader", String.class, ChunkShaderOptions.class);
            create.setAccessible(true);
            Field active = ShaderChunkRenderer.class.getDeclaredField("activeProgram");
            active.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // If the second unreflect throws after this getter was set, the catch nulls both
            // handles, so the begin hook never runs with only half the state.
            polyplus$activeProgram = lookup.unreflectGetter(active);
            polyplus$createShader = lookup.unreflect(create);
        } catch (Throwable error) {
            polyplus$createShader = null;
            polyplus$activeProgram = null;
            LobbySodiumWave.fail("Sodium's ShaderChunkRenderer has no createShader(String, ChunkShaderOptions) or activeProgram", error);
        }
        return polyplus$createShader != null;
    }

    /**
     * require and expect are 0, so a missing target method leaves the mixin applied without error.
     * When the wave is inactive or no lobby program can be had, Sodium compiles its own program as
     * usual.
     */
    @Inject(method = "compileProgram(Lnet/caffeinemc/mods/sodium/client/render/chunk/shader/ChunkShaderOptions;)Lnet/caffeinemc/mods/sodium/client/gl/shader/GlProgram;",
        at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$lobbyProgram(ChunkShaderOptions options,
                                       CallbackInfoReturnable<GlProgram<ChunkShaderInterface>> cir) {
        if (!LobbySodiumWave.active()) return;
        GlProgram<ChunkShaderInterface> program = this.polyplus$lobbyPrograms.get(options);
        // Failed builds are not cached, so each compile call while the wave is active tries again.
        // After a reflection failure, those retries return at once.
        if (program == null) program = polyplus$buildLobbyProgram(options);
        if (program != null) cir.setReturnValue(program);
    }

    @Unique
    private GlProgram<ChunkShaderInterface> polyplus$buildLobbyProgram(ChunkShaderOptions options) {
        if (!polyplus$resolve()) return null;
        GlProgram<ChunkShaderInterface> program;
        GlUniformFloat2v wave;
        try {
            // Casting the receiver to Object keeps the invoke call site generic, and the
            // MethodHandle adapts it to createShader's real parameter types.
            program = (GlProgram<ChunkShaderInterface>) polyplus$createShader.invoke((Object) this, polyplus$LOBBY_PATH, options);
            // Optional bind: a missing uniform comes back as null.
            wave = (GlUniformFloat2v) (Object) program.bindUniformOptional(polyplus$WAVE_UNIFORM, GlUniformFloat2v::new);
        } catch (Throwable error) {
            LobbySodiumWave.fail("building the lobby chunk program", error);
            return null;
        }
        // The wave may have ended while the program compiled: drop the build instead of caching it.
        if (wave == null || !LobbySodiumWave.active()) {
            // The compiled GL program is deleted here because nothing else holds it once null is
            // returned.
            program.delete();
            if (wave == null) LobbySodiumWave.fail("the lobby chunk program has no " + polyplus$WAVE_UNIFORM, null);
            return null;
        }
        // Both maps are filled together, so every cached program has a non-null wave uniform.
        this.polyplus$lobbyPrograms.put(options, program);
        this.polyplus$waveUniforms.put(program, wave);
        polyplus$LOGGER.info("Built Sodium lobby chunk program for pass {}", options.pass());
        return program;
    }

    /**
     * This runs at the end of begin and reads whatever program activeProgram holds at that point.
     */
    @Inject(method = "begin", at = @At("TAIL"), remap = false, require = 0, expect = 0)
    private void polyplus$lobbyWave(CallbackInfo ci) {
        // This skips the reflective read when no lobby program exists or the activeProgram getter
        // could not be resolved.
        if (this.polyplus$waveUniforms.isEmpty() || polyplus$activeProgram == null) return;
        Object active;
        try {
            active = polyplus$activeProgram.invoke((Object) this);
        } catch (Throwable ignored) {
            return;
        }
        // The lookup is by reference, so Sodium's own programs miss it and only lobby programs
        // receive the upload.
        GlUniformFloat2v wave = this.polyplus$waveUniforms.get(active);
        // x receives the seconds value, and the patched vertex shader skips the chunk fade-in
        // while x is at least 0.
        if (wave != null) wave.set(LobbySodiumWave.seconds(), LobbySodiumWave.aim());
    }

    @Inject(method = "delete", at = @At("TAIL"), remap = false, require = 0, expect = 0)
    private void polyplus$deleteLobbyPrograms(CallbackInfo ci) {
        // Only the lobby programs built here are deleted; the uniform map holds no GL objects of
        // its own, so clearing it is enough.
        this.polyplus$lobbyPrograms.values().forEach(GlProgram::delete);
        this.polyplus$lobbyPrograms.clear();
        this.polyplus$waveUniforms.clear();
    }
}
