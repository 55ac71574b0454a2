/*
 * Adds the lobby wave uniforms to the uniform holder that Iris fills in addDynamicUniforms. Once
 * Iris has registered its own dynamic uniforms, the same holder goes to
 * IrisLobbyUniforms.register.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformHolder;

import org.melmevik.polyplus.compat.iris.IrisLobbyUniforms;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the lobby wave uniforms after {@code addDynamicUniforms}.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public class MixinIrisCommonUniforms {
    /**
     * TAIL runs the hook after Iris's own dynamic uniforms are added. With require = 0, a missing
     * target method skips the hook instead of failing the mixin.
     */
    @Inject(method = "addDynamicUniforms(Lnet/irisshaders/iris/gl/uniform/DynamicUniformHolder;Lnet/irisshaders/iris/gl/state/FogMode;)V", at = @At("TAIL"), remap = false, require = 0)
    private static void polyplus$lobbyWave(DynamicUniformHolder uniforms, FogMode fogMode, CallbackInfo ci) {
        // fogMode is ignored. Only the holder is passed on, seen as a plain UniformHolder.
        IrisLobbyUniforms.register((UniformHolder) uniforms);
    }
}
