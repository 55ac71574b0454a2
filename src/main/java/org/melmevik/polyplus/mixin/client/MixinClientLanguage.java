package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.InputStream;
import java.util.function.BiConsumer;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A malformed language file in a resource pack would abort loading the language in {@code method_4676};
 * the failure is logged and the bad file skipped so the rest keeps loading.
 */
@Mixin(ClientLanguage.class)
public class MixinClientLanguage {

    @Shadow
    @Final
    private static Logger field_5332;

    /**
     * Only the parse call for one resource is wrapped. A bad file loses its own entries while
     * later packs still load.
     */
    @WrapOperation(method = "method_4676", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2477;method_29425(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V"))
    private static void polyplus$skipMalformedFile(final InputStream stream, final BiConsumer<String, String> output, final Operation<Void> original, @Local(argsOnly = true) final String languageCode, @Local final Resource resource) {
        try {
            original.call(stream, output);
        } catch (final RuntimeException e) {
            field_5332.warn("Failed to load translations for {} from pack {}", languageCode, resource.method_14480(), e);
        }
    }
}
