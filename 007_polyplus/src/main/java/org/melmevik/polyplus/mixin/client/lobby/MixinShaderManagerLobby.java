/*
 * Changes class_10151's loading so that a failure tied to the lobby's own post effect or shader
 * program never reaches method_65232, and so that the preload in method_62945 leaves out the lobby
 * chain. LobbySky and LobbyPipelines decide which ids and programs belong to the lobby. Anything
 * they do not claim keeps the normal error path and is preloaded as usual.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_10151;
import net.minecraft.class_10156;
import net.minecraft.class_2960;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10151.class)
public class MixinShaderManagerLobby {
    // Keep the existing post packs when only the lobby post effect cannot be loaded.
    @WrapWithCondition(method = "method_62941",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_65232(Ljava/lang/Exception;)V"))
    private boolean polyplus$keepPacksOnLobbyFailure(class_10151 manager, Exception exception, @Local(argsOnly = true) class_2960 id) {
        // Returning false skips only this method_65232 call. The id is method_62941's own
        // parameter, and an error for any other id is still reported.
        return !LobbySky.ownsPostEffect(id);
    }

    // Keep the existing post packs when only the lobby shader program cannot be loaded.
    @WrapWithCondition(method = "method_62947",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_65232(Ljava/lang/Exception;)V"))
    private boolean polyplus$keepPacksOnLobbyProgramFailure(class_10151 manager, Exception exception, @Local(argsOnly = true) class_10156 program) {
        // The program is method_62947's argument. Only programs that LobbyPipelines claims lose
        // their method_65232 call, so errors in other programs are still handled.
        return !LobbyPipelines.ownsProgram(program);
    }

    // Skip the lobby post effect chain when preloading post effects.
    @WrapOperation(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"))
    private Collection<?> polyplus$skipLobbyPreload(Map<?, ?> chains, Operation<Collection<?>> original) {
        // Instead of the map's values view, this builds a new list from the entries whose key
        // differs from LobbySky's POST_EFFECT. The map itself is left as it is and original is
        // never invoked. When no key matches, the list holds every value.
        return chains.entrySet().stream()
                .filter(entry -> !LobbySky.INSTANCE.getPOST_EFFECT().equals(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }
}
