/*
 * Inside class_10151.method_62941, the call to method_65232 with the caught exception is skipped
 * when LobbySky.ownsPostEffect claims the class_2960 id passed to method_62941. For any other id
 * the call goes ahead.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10151;
import net.minecraft.class_2960;

import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10151.class)
public class MixinShaderManagerLobby {
    @WrapWithCondition(method = "method_62941", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_65232(Ljava/lang/Exception;)V"))
    private boolean polyplus$keepPacksOnLobbyFailure(class_10151 manager, Exception exception,
            @Local(argsOnly = true) class_2960 id) {
        // WrapWithCondition runs the wrapped call only when this returns true.
        return !LobbySky.ownsPostEffect(id);
    }
}
