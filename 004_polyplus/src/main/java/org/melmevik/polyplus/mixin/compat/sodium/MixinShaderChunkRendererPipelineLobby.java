/*
 * While the lobby wave is active, catches Sodium's terrain program compile and returns a lobby
 * pipeline cached per render pass. Each pipeline is built by calling Sodium's createShader
 * reflectively with a static building flag raised. The four hooks inside createShader and
 * createOITShader act only while that flag is up, swapping in the lobby bind group layout,
 * location and shader ids. The location of a newly built pipeline is reported to
 * LobbySodiumUniforms. Every returned pipeline is precompiled first, and a failure is reported to
 * LobbySodiumWave so that Sodium's own program is used instead.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.lobby.LobbySodiumUniforms;
import org.melmevik.polyplus.client.lobby.LobbySodiumWave;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the lobby wave is active, replaces the program returned by Sodium's
 * {@code ShaderChunkRenderer.compileProgram} with a lobby pipeline built through Sodium's own
 * {@code createShader}, with its location, shaders and bind group layout redirected to the lobby ones.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public abstract class MixinShaderChunkRendererPipelineLobby {

    /**
     * JVM descriptors used to spell out the hook targets below; they must match Sodium's
     * signatures exactly, and with require = 0 a mismatch simply leaves that hook out.
     */
    @Unique private static final String polyplus$BUILDER = "Lcom/mojang/blaze3d/pipeline/RenderPipeline$Builder;";
    @Unique private static final String polyplus$PIPELINE = "Lcom/mojang/blaze3d/pipeline/RenderPipeline;";
    @Unique private static final String polyplus$SNIPPETS = "[Lcom/mojang/blaze3d/pipeline/RenderPipeline$Snippet;";
    @Unique private static final String polyplus$IDENTIFIER =  "Lnet/minecraft/resources/Identifier;";
    /**
     * Shader name passed to createShader for every pass; the vertex and fragment ids it yields are
     * then rewritten by the hooks below.
     */
    @Unique private static final String polyplus$SHADER = "blocks/block_layer_opaque";
    @Unique private static final String polyplus$PASS = "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;";
    @Unique private static final String polyplus$OIT_STAGE = "Lnet/minecraft/client/renderer/oit/OitStage;";
    @Unique private static final String polyplus$CREATE = "createShader(Ljava/lang/String;" + polyplus$PASS + ")" + polyplus$PIPELINE;
    @Unique private static final String polyplus$CREATE_OIT = "createOITShader(Ljava/lang/String;" + polyplus$PASS + polyplus$OIT_STAGE + ")Lnet/minecraft/client/renderer/oit/OitPipelineSet;";

    /**
     * Static, so the cache is shared by all renderer instances; nothing in this class removes
     * entries.
     */
    @Unique private static final Map<TerrainRenderPass, RenderPipeline> polyplus$programs = new HashMap<>();
    /**
     * Up only while polyplus$build runs, marking the current createShader call as the lobby build
     * rather than Sodium's normal one.
     */
    @Unique private static boolean polyplus$building;

    @Inject(method = "compileProgram(Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;)Lcom/mojang/blaze3d/pipeline/RenderPipeline;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void polyplus$lobbyProgram(TerrainRenderPass pass, CallbackInfoReturnable<RenderPipeline> cir) {
        // Outside the wave Sodium compiles as usual and bound keeps its previous value.
        if (!LobbySodiumWave.active()) return;
        RenderPipeline program = LobbySodiumUniforms.ready() ? polyplus$program(pass) : null;
        // Record whether the lobby program is bound for this compile.
        LobbySodiumUniforms.bound = program != null;
        // On null the callback is not cancelled, so Sodium's own compileProgram runs.
        if (program != null) cir.setReturnValue(program);
    }

    @Unique
    private RenderPipeline polyplus$program(TerrainRenderPass pass) {
        try {
            RenderPipeline program = polyplus$programs.get(pass);
            if (program == null) {
                // If the build throws, put is never reached, so nothing is cached and the next
                // compile tries again.
                program = (RenderPipeline) polyplus$build("createShader", new Class<?>[]{ String.class, TerrainRenderPass.class }, polyplus$SHADER, pass);
                polyplus$programs.put(pass, program);
                // Publish the freshly built pipeline's location.
                LobbySodiumUniforms.built(program.getLocation());
            }
            // Precompilation runs on cache hits too; an invalid pipeline stays cached, so it fails
            // and is reported on every compile.
            if (RenderSystem.getDevice().precompilePipeline(program).isValid()) return program;
            LobbySodiumWave.fail("Sodium lobby pipeline " + program.getLocation() + " did not compile", null);
        } catch (Throwable t) {
            // Any Throwable, reflection errors included, is reported here instead of escaping into
            // Sodium's compile.
            LobbySodiumWave.fail("Sodium lobby pipeline", t);
        }
        return null;
    }

    // Calls the named Sodium builder method on this renderer with the lobby redirects below switched on.
    @Unique
    private Object polyplus$build(String name, Class<?>[] types, Object... args) throws Throwable {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // After merging, the lookup class is Sodium's renderer, so its private createShader is
        // reachable; bindTo(this) supplies the receiver, leaving args as the declared parameters
        // only.
        MethodHandle handle = lookup.unreflect(lookup.lookupClass().getDeclaredMethod(name, types)).bindTo(this);
        polyplus$building = true;
        try {
            return handle.invokeWithArguments(args);
        } finally {
            polyplus$building = false;
        }
    }

    @ModifyExpressionValue(method = {
            polyplus$CREATE,
            polyplus$CREATE_OIT
    }, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline;builder(" + polyplus$SNIPPETS + ")" + polyplus$BUILDER), remap = false, require = 0)
    private RenderPipeline.Builder polyplus$waveGroup(RenderPipeline.Builder builder) {
        // Outside a lobby build the builder passes through untouched.
        return polyplus$building ? builder.withBindGroupLayout(LobbySodiumUniforms.LAYOUT) : builder;
    }

    @ModifyArg(method = {
            polyplus$CREATE,
            polyplus$CREATE_OIT
    }, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline$Builder;withLocation(" + polyplus$IDENTIFIER + ")" + polyplus$BUILDER), remap = false, require = 0)
    private Identifier polyplus$location(Identifier id) {
        // The pipeline location goes through lobbyPipelineId, which is separate from the lobbyId
        // used for the shaders, so the pipeline is renamed on its own.
        return polyplus$building ? LobbySodiumUniforms.lobbyPipelineId(id) : id;
    }

    @ModifyArg(method = {
            polyplus$CREATE,
            polyplus$CREATE_OIT
    }, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline$Builder;withVertexShader(" + polyplus$IDENTIFIER + ")" + polyplus$BUILDER), remap = false, require = 0)
    private Identifier polyplus$vertex(Identifier id) {
        // Vertex and fragment ids share the same lobbyId mapping.
        return polyplus$building ? LobbySodiumUniforms.lobbyId(id) : id;
    }

    @ModifyArg(method = {
            polyplus$CREATE,
            polyplus$CREATE_OIT
    }, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline$Builder;withFragmentShader(" + polyplus$IDENTIFIER + ")" + polyplus$BUILDER), remap = false, require = 0)
    private Identifier polyplus$fragment(Identifier id) {
        return polyplus$building ? LobbySodiumUniforms.lobbyId(id) : id;
    }
}
