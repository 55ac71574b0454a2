/*
 * Keeps class_10151's loading from reacting to shaders the lobby code owns. When a post effect
 * owned by LobbySky or a program owned by LobbyPipelines fails, the call to method_65232 with the
 * exception is skipped. The preload in method_62945 iterates over a filtered copy of the chains
 * map with LobbySky's entries removed. Ownership is decided only by LobbySky.ownsPostEffect and
 * LobbyPipelines.ownsProgram.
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
	// a failing post effect owned by the lobby sky skips the failure handler, so the loaded packs are kept
	@WrapWithCondition(method = "method_62941", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_65232(Ljava/lang/Exception;)V"))
	private boolean polyplus$keepPacksOnLobbyFailure(class_10151 manager, Exception exception,
			@Local(argsOnly = true) class_2960 id) {
		// Returning false skips the wrapped call; any id the sky does not own still reaches
		// method_65232.
		return !LobbySky.ownsPostEffect(id);
	}

	// same for programs owned by the lobby pipelines
	@WrapWithCondition(method = "method_62947", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_65232(Ljava/lang/Exception;)V"))
	private boolean polyplus$keepPacksOnLobbyProgramFailure(class_10151 manager, Exception exception,
			@Local(argsOnly = true) class_10156 program) {
		return !LobbyPipelines.ownsProgram(program);
	}

	// leaves the lobby sky's own post chains out of the preload
	@WrapOperation(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"))
	private Collection<?> polyplus$skipLobbyPreload(Map<?, ?> chains, Operation<Collection<?>> original) {
		// Keys that are not class_2960 are always kept. For example, a map with ids a and b, where
		// only b is owned by LobbySky, yields just a's value. The result is a new list, so the map
		// itself is left unchanged.
		return chains.entrySet().stream()
			.filter(entry -> !(entry.getKey() instanceof class_2960 id && LobbySky.ownsPostEffect(id)))
			.map(Map.Entry::getValue)
			.collect(Collectors.toList());
	}
}
