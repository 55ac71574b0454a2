/*
 * While LobbySodiumWave is active, swaps the chunk renderer's compiled programs for ones built
 * from the lobby shader, and feeds those programs a two-component wave uniform. compileProgram is
 * intercepted first: a per-options cache is filled by building through the target's private
 * createShader method, and the uniform location of each built program is recorded. When a render
 * pass begins, the active program is read from the target's private field and, if it is one of
 * ours, its uniform gets the current seconds and aim. Deleting the renderer frees every cached
 * program and empties both maps, so the cycle can start again.
 */
package org.melmevik.polyplus.mixin.compat.argentum;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.embeddedt.embeddium.impl.gl.device.CommandList;
import org.embeddedt.embeddium.impl.gl.shader.GlProgram;
import org.embeddedt.embeddium.impl.render.chunk.shader.ChunkShaderOptions;
import org.embeddedt.embeddium.impl.render.chunk.terrain.TerrainRenderPass;
import org.lwjgl.opengl.GL20;
import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org/embeddedt/embeddium/impl/render/chunk/ShaderChunkRenderer", remap = false)
public class MixinCeleritasShaderChunkRendererLobby {
    @Unique
    private static final String POLYPLUS_LOBBY_SHADER = "polyplus_lobby/blocks/block_layer_opaque";

    @Unique
    private static final String POLYPLUS_WAVE_UNIFORM = "u_PolyLobbyWave";


    /**
     * Set together with polyplus$activeProgram on the first build, and shared by all instances.
     */
    @Unique
    private static MethodHandle polyplus$createShader;

    @Unique
    private static MethodHandle polyplus$activeProgram;

    /**
     * Keyed by shader options; a null value records a failed build so it is not retried until
     * delete.
     */
    @Unique
    private final Map<ChunkShaderOptions, GlProgram<?>> polyplus$lobbyPrograms = new HashMap<>();

    /**
     * Identity keyed: each program object built here maps to its wave uniform location.
     */
    @Unique
    private final Map<GlProgram<?>, Integer> polyplus$waveUniforms = new IdentityHashMap<>();

    @Inject(
            method = "compileProgram(Lorg/embeddedt/embeddium/impl/render/chunk/shader/ChunkShaderOptions;)Lorg/embeddedt/embeddium/impl/gl/shader/GlProgram;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private void polyplus$lobbyProgram(ChunkShaderOptions options, CallbackInfoReturnable<GlProgram<?>> cir) {
        if (!LobbySodiumWave.active()) {
            return;
        }
        GlProgram<?> program = this.polyplus$lobbyPrograms.get(options);
        // containsKey tells a cached null (tried and failed) from an options value never seen, so
        // a failing build runs once per options, not once per compile.
        if (program == null && !this.polyplus$lobbyPrograms.containsKey(options)) {
            program = polyplus$build(options);
            this.polyplus$lobbyPrograms.put(options, program);
        }
        // On null the original compile continues, so the normal shader is used instead.
        if (program != null) {
            cir.setReturnValue(program);
        }
    }

    @Inject(
            method = "begin(Lorg/embeddedt/embeddium/impl/render/chunk/terrain/TerrainRenderPass;)V",
            at = @At("TAIL"),
            remap = false,
            require = 0,
            expect = 0
    )
    private void polyplus$lobbyWave(TerrainRenderPass pass, CallbackInfo ci) {
        // The map fills only after a successful build, which also set the method handles, so this
        // guard keeps the null handle from being invoked.
        if (this.polyplus$waveUniforms.isEmpty()) {
            return;
        }
        if (!LobbySodiumWave.active()) {
            return;
        }

        final Integer uniform;
        try {
            // Casting to Object keeps the mixin's own type out of the call-site type; invoke casts
            // the receiver to the target class.
            uniform = this.polyplus$waveUniforms.get((GlProgram<?>) polyplus$activeProgram.invoke((Object) this));
        } catch (Throwable error) {
            LobbySodiumWave.fail("Celeritas active program", error);
            return;
        }
        if (uniform != null) {
            // Written at the end of begin, after the original method has run; programs not built
            // here give a null uniform and are left alone.
            GL20.glUniform2f(uniform, LobbySodiumWave.seconds(), LobbySodiumWave.aim());
        }
    }

    @Inject(
            method = "delete(Lorg/embeddedt/embeddium/impl/gl/device/CommandList;)V",
            at = @At("TAIL"),
            remap = false,
            require = 0,
            expect = 0
    )
    private void polyplus$deleteLobbyPrograms(CommandList commandList, CallbackInfo ci) {
        // Runs after the original delete, freeing only programs this class built; null entries are
        // cached failures.
        for (GlProgram<?> program : this.polyplus$lobbyPrograms.values()) {

            if (program != null) {
                program.delete();
            }
        }
        // Clearing both maps means the next compile rebuilds from scratch.
        this.polyplus$lobbyPrograms.clear();
        this.polyplus$waveUniforms.clear();
    }

    @Unique
    private GlProgram<?> polyplus$build(ChunkShaderOptions options) {
        GlProgram<?> program;
        try {
            if (polyplus$createShader == null) {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // This code runs merged into the target class, so the lookup class is that class
                // and its private field and method are reachable.
                polyplus$activeProgram = lookup.findGetter(lookup.lookupClass(), "activeProgram", GlProgram.class);
                polyplus$createShader = lookup.findVirtual(
                        lookup.lookupClass(),
                        "createShader",
                        MethodType.methodType(GlProgram.class, String.class, ChunkShaderOptions.class)
                );
            }
            // The lobby shader path is passed where the target would pass its own, and the shader
            // loader hook resolves it.
            program = (GlProgram<?>) polyplus$createShader.invoke((Object) this,
                    POLYPLUS_LOBBY_SHADER,
                    options);
        } catch (Throwable error) {
            LobbySodiumWave.fail("Celeritas lobby program", error);
            return null;
        }
        // Checked again after creation; if the wave has stopped being active meanwhile, the new
        // program is freed and null is cached.
        if (!LobbySodiumWave.active()) {
            program.delete();
            return null;
        }
        int uniform = GL20.glGetUniformLocation(program.handle(), POLYPLUS_WAVE_UNIFORM);
        // GL returns -1 when the program has no active uniform by that name, and without it the
        // wave could not be driven.
        if (uniform < 0) {
            program.delete();
            LobbySodiumWave.fail("Celeritas lobby uniform", null);
            return null;
        }
        this.polyplus$waveUniforms.put(program, uniform);
        return program;
    }
}
