/*
 * method_4675 is wrapped so that a fresh map is bound to the current thread for the length of the
 * load. Inside method_4676, each method_29425 call is wrapped to copy every key and value it emits
 * into that map, except for resources whose source is field_25350 or field_25349. When the
 * original returns, an immutable copy of the map is stored on the returned instance, and
 * polyplus$clientTranslation reads from it. The thread binding is removed in finally.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.class_1078;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5352;

import org.melmevik.polyplus.client.gui.pausescreen.ClientTranslationsAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@code method_4675} loads a language, every translation read by {@code method_4676} from a pack that
 * was not delivered by a server (or world) is also recorded, so those values can later be looked up apart
 * from the merged translations without reading any file again.
 */
@Mixin(class_1078.class)
public class MixinClientLanguageServerPacks implements ClientTranslationsAccess {

    /**
     * Ties the collecting map to the thread running method_4675; a method_4676 call outside that
     * window sees null and records nothing.
     */
    @Unique
    private static final ThreadLocal<Map<String, String>> polyplus$loadingClient = new ThreadLocal<>();

    @Unique
    private Map<String, String> polyplus$clientTranslations = Map.of();

    @Override
    public String polyplus$clientTranslation(final String key) {
        // Null when the key was never read from a recorded pack.
        return this.polyplus$clientTranslations.get(key);
    }

    @WrapMethod(method = "method_4675")
    private static class_1078 polyplus$collectClientTranslations(final class_3300 resourceManager, final List<String> definitions, final boolean forceLanguageFallback, final Operation<class_1078> original) {
        final Map<String, String> client = new HashMap<>();
        polyplus$loadingClient.set(client);
        try {
            final class_1078 storage = original.call(resourceManager, definitions, forceLanguageFallback);
            ((MixinClientLanguageServerPacks) (Object) storage).polyplus$clientTranslations = Map.copyOf(client);
            return storage;
        } finally {
            // Removed even if loading throws, so a later load on this thread starts without a
            // leftover map.
            polyplus$loadingClient.remove();
        }
    }

    @WrapOperation(method = "method_4676", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2477;method_29425(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V"))
    private static void polyplus$trackClientTranslations(final InputStream stream, final BiConsumer<String, String> output, final Operation<Void> original, @Local final class_3298 resource) {
        final Map<String, String> client = polyplus$loadingClient.get();
        if (client == null || polyplus$fromServer(resource)) {
            original.call(stream, output);
            return;
        }
        // The original output still gets every pair first. Because put overwrites, the map keeps
        // the last value read for a key across recorded packs.
        original.call(stream, (BiConsumer<String, String>) (key, value) -> {
            output.accept(key, value);
            client.put(key, value);
        });
    }

    @Unique
    private static boolean polyplus$fromServer(final class_3298 resource) {
        final class_5352 source = resource.method_45304().method_56926().comp_2331();
        return source == class_5352.field_25350 || source == class_5352.field_25349;
    }
}
