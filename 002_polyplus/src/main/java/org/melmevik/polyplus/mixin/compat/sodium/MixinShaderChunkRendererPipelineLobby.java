/*
 * Sodium's compileProgram is intercepted at HEAD. While the lobby wave is active and the lobby
 * uniforms are ready, it returns a lobby pipeline for the requested pass instead of Sodium's. Each
 * lobby pipeline is built once by invoking Sodium's builder on this renderer through
 * polyplus$build. That method raises the static polyplus$building flag for the duration of the
 * call, so the builder injectors below rewrite only those builds. Results are cached per pass in
 * two static maps shared by every renderer instance. Any failure is reported through
 * LobbySodiumWave.fail and yields null, and Sodium then compiles its own program.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.oit.OitStage;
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
 * While the lobby wave is active, Sodium's terrain programs are replaced with lobby copies. The copies are built by
 * calling Sodium's own createShader/createOITShader through a bound MethodHandle; while such a build runs, the
 * injectors below append the lobby bind group layout and rename the pipeline, its shaders and the OIT suffix.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public abstract class MixinShaderChunkRendererPipelineLobby {
    /**
     * Type descriptors spliced into injector targets. They must match the bytecode exactly,
     * because with require = 0 a mismatch makes an injector apply nowhere, with no error.
     */
    @Unique
    private static final String polyplus$BUILDER =
            "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;";
    @Unique
    private static final String polyplus$PIPELINE =
            "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;";
    @Unique
    private static final String polyplus$SNIPPETS =
            "[Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Snippet;";
    @Unique
    private static final String polyplus$IDENTIFIER =
            "Lnet/minecraft/resources/Identifier;";
    /**
     * The same shader name is passed to the builder for every pass and both builder kinds.
     */
    @Unique
    private static final String polyplus$SHADER = "blocks/block_layer_opaque";
    @Unique
    private static final String polyplus$PASS =
            "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;";
    @Unique
    private static final String polyplus$OIT_STAGE =
            "Lnet/minecraft/client/renderer/oit/OitStage;";
    /**
     * This descriptor and the next are the method targets for the builder injectors below. The OIT
     * suffix injector uses only the OIT one.
     */
    @Unique
    private static final String polyplus$CREATE =
            "createShader("
                    + "Ljava/lang/String;"
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;"
                    + ")Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;";
    @Unique
    private static final String polyplus$CREATE_OIT =
            "createOITShader("
                    + "Ljava/lang/String;"
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;"
                    + "Lnet/minecraft/client/renderer/oit/OitStage;"
                    + ")Lnet/minecraft/client/renderer/oit/OitPipelineSet;";
    /**
     * The entry is stored before the compile check below. A pass whose pipeline failed to compile
     * is therefore served from the cache and reported as failed on every later call, not rebuilt.
     */
    @Unique
    private static final Map<TerrainRenderPass, RenderPipeline> polyplus$programs = new HashMap<>();
    @Unique
    private static final Map<TerrainRenderPass, OitPipelineSet> polyplus$oitPrograms = new HashMap<>();
    /**
     * Static, so it is seen by every instance. It is true only during polyplus$build, which keeps
     * Sodium's own createShader and createOITShader calls unchanged.
     */
    @Unique
    private static boolean polyplus$building;

    // Cancellable at HEAD so the lobby program can replace Sodium's own.
    @Inject(
            method = "compileProgram("
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;"
                    + "Lnet/minecraft/client/renderer/oit/OitStage;"
                    + ")"
                    + "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void polyplus$lobbyProgram(TerrainRenderPass pass, OitStage stage,
            CallbackInfoReturnable<RenderPipeline> cir) {
        // When the wave is inactive, bound keeps its previous value and Sodium compiles as usual.
        if (!LobbySodiumWave.active()) {
            return;
        }
        // Nothing is built until the uniforms are ready. In that case program stays null and bound
        // becomes false.
        RenderPipeline program = LobbySodiumUniforms.ready() ? this.polyplus$program(pass, stage) : null;
        // Marks whether a lobby program is in use, so the lobby uniforms are bound only then.
        LobbySodiumUniforms.bound = program != null;
        // With no return value set, the callback does not cancel, so Sodium's compileProgram runs
        // to produce its own pipeline.
        if (program != null) {
            cir.setReturnValue(program);
        }
    }

    /** One lobby copy per pass, built once and cached; returns null if it could not be built or compiled. */
    @Unique
    private RenderPipeline polyplus$program(TerrainRenderPass pass, OitStage stage) {
        try {
            RenderPipeline program;
            // A null stage selects the single non-OIT pipeline. Otherwise a whole OIT set is built
            // and cached for the pass.
            if (stage == null) {
                program = polyplus$programs.get(pass);
                if (program == null) {
                    program = (RenderPipeline) this.polyplus$build(
                            "createShader",
                            new Class[]{String.class, TerrainRenderPass.class},
                            polyplus$SHADER,
                            pass);
                    polyplus$programs.put(pass, program);
                    // Runs only on a cache miss, so each pass's location is reported once.
                    LobbySodiumUniforms.built(program.getLocation());
                }
            } else {
                OitPipelineSet oit = polyplus$oitPrograms.get(pass);
                if (oit == null) {
                    oit = (OitPipelineSet) this.polyplus$build(
                            "createOITShader",
                            new Class[]{String.class, TerrainRenderPass.class, OitStage.class},
                            polyplus$SHADER,
                            pass,
                            stage);
                    polyplus$oitPrograms.put(pass, oit);
                    // The set is reported through its accumulate pipeline's location only.
                    LobbySodiumUniforms.built(oit.accumulatePipeline().getLocation());
                }
                // Only the pipeline for the requested stage is returned.
                program = oit.getPipeline(stage);
            }
            // A null compiled pipeline means compilation failed. In that case the method falls
            // through to fail and returns null.
            if (RenderSystem.getCompiledPipelineNullable(program) != null) {
                return program;
            }
            LobbySodiumWave.fail("Sodium lobby pipeline " + program.getLocation() + " did not compile", null);
        } catch (Throwable t) {
            LobbySodiumWave.fail("Sodium lobby pipeline", t);
        }
        return null;
    }

    @Unique
    private Object polyplus$build(String name, Class<?>[] args, Object... values) throws Throwable {
        // At runtime this code sits inside ShaderChunkRenderer, so the lookup class is the
        // renderer and getDeclaredMethod finds Sodium's builder there. bindTo makes the handle
        // call it on this instance.
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle handle = lookup
                .unreflect(lookup.lookupClass().getDeclaredMethod(name, args))
                .bindTo(this);
        // Read by the injectors below while Sodium's builder runs.
        polyplus$building = true;
        // The finally resets the flag even if the builder throws, so later Sodium builds are never
        // rewritten by a stale flag.
        try {
            // The values are spread as arguments and must match the Class array in count and
            // order. For example, the OIT call passes name, pass and stage for String,
            // TerrainRenderPass and OitStage.
            return handle.invokeWithArguments(values);
        } finally {
            polyplus$building = false;
        }
    }

    /** Appends the lobby bind group layout to pipelines built for the lobby. */
    @ModifyExpressionValue(
            method = {
                    polyplus$CREATE,
                    polyplus$CREATE_OIT
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"
                            + "builder([Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Snippet;)"
                            + polyplus$BUILDER
            ),
            remap = false,
            require = 0
    )
    private RenderPipeline.Builder polyplus$waveGroup(RenderPipeline.Builder builder) {
        // The lobby bind group layout is added only to lobby builds. Sodium's own pipelines keep
        // the builder unchanged.
        return polyplus$building
                ? builder.withBindGroupLayout(LobbySodiumUniforms.LAYOUT)
                : builder;
    }

    /**
     * No index is given because withLocation takes a single Identifier, which is the argument this
     * replaces.
     */
    @ModifyArg(
            method = {
                    polyplus$CREATE,
                    polyplus$CREATE_OIT
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;"
                            + "withLocation("
                            + polyplus$IDENTIFIER
                            + ")"
                            + polyplus$BUILDER
            ),
            remap = false,
            require = 0
    )
    private Identifier polyplus$location(Identifier id) {
        // The pipeline location goes through lobbyPipelineId, while the shader ids below use
        // lobbyId.
        return polyplus$building ? LobbySodiumUniforms.lobbyPipelineId(id) : id;
    }

    @ModifyArg(
            method = {
                    polyplus$CREATE,
                    polyplus$CREATE_OIT
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;"
                            + "withVertexShader("
                            + polyplus$IDENTIFIER
                            + ")"
                            + polyplus$BUILDER
            ),
            remap = false,
            require = 0
    )
    private Identifier polyplus$vertex(Identifier id) {
        // The vertex and fragment shaders are renamed the same way, through lobbyId.
        return polyplus$building ? LobbySodiumUniforms.lobbyId(id) : id;
    }

    @ModifyArg(
            method = {
                    polyplus$CREATE,
                    polyplus$CREATE_OIT
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;"
                            + "withFragmentShader("
                            + polyplus$IDENTIFIER
                            + ")"
                            + polyplus$BUILDER
            ),
            remap = false,
            require = 0
    )
    private Identifier polyplus$fragment(Identifier id) {
        return polyplus$building ? LobbySodiumUniforms.lobbyId(id) : id;
    }

    /** Keys the lobby OIT variants apart from Sodium's own OIT set. */
    @ModifyArg(
            method = polyplus$CREATE_OIT,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/oit/OitPipelineSet;"
                            + "builder("
                            + "Ljava/lang/String;"
                            + polyplus$BUILDER
                            + ")Lnet/minecraft/client/renderer/oit/OitPipelineSet$Builder;"
            ),
            index = 0,
            remap = false,
            require = 0
    )
    private String polyplus$oitSuffix(String suffix) {
        // Index 0 is the String suffix, the first argument of OitPipelineSet.builder.
        return polyplus$building ? LobbySodiumUniforms.lobbySuffix(suffix) : suffix;
    }

}
