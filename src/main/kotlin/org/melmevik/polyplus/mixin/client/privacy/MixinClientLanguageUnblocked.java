package org.melmevik.polyplus.mixin.client.privacy;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.Resource;

import org.melmevik.polyplus.client.privacy.UnblockedTranslationsAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The language's unblocked string table: the translations of the game's own language files (the
 * vanilla pack). Keys that only a mod's or another pack's files translate are not in it.
 */
@Mixin(ClientLanguage.class)
public class MixinClientLanguageUnblocked implements UnblockedTranslationsAccess {
    @Unique
    private static final Map<String, String> polyplus$unblocked = new ConcurrentHashMap<>();

    /** Each file of the vanilla pack is also read into the unblocked table. */
    @WrapOperation(method = "method_4676", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2477;method_29425(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V"))
    private static void polyplus$recordUnblocked(final InputStream stream, final BiConsumer<String, String> output, final Operation<Void> original, @Local final Resource resource) {
        original.call(stream, "vanilla".equals(resource.sourcePackId()) ? output.andThen(polyplus$unblocked::put) : output);
    }

    @Override
    public String polyplus$unblockedTranslation(final String key) {
        return polyplus$unblocked.get(key);
    }
}
