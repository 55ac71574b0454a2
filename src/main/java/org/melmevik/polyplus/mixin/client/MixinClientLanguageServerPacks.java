/*
 * Records which translations came from client-side packs while ClientLanguage.loadFrom builds a
 * language. These are attached to the result as an immutable map that polyplus$clientTranslation
 * reads. The wrapper on loadFrom installs a fresh map in a thread-local for the duration of the
 * call. The wrapped loadFromJson call inside appendFrom then copies each key and value from packs
 * whose source is neither server nor world into that map, while still forwarding it to vanilla's
 * output. Outside a loadFrom call the thread-local is unset, and appendFrom behaves as in vanilla.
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

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.melmevik.polyplus.client.gui.pausescreen.ClientTranslationsAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the translations that came from client-side packs apart, so they can be
 * looked up without the ones supplied by a server or world.
 */
@Mixin(ClientLanguage.class)
public abstract class MixinClientLanguageServerPacks extends Language implements ClientTranslationsAccess {

    /**
     * Collects the client-side translations while loadFrom runs on this thread.
     */
    @Unique
    private static final ThreadLocal<Map<String, String>> polyplus$loadingClient = new ThreadLocal<>();

    /**
     * Starts empty, so lookups on an instance that was not built through loadFrom return null.
     */
    @Unique
    private Map<String, String> polyplus$clientTranslations = Map.of();

    @Override
    public String polyplus$clientTranslation(String key) {
        // Returns null for keys that no client-side pack supplied, including keys that only a
        // server or world pack defined.
        return polyplus$clientTranslations.get(key);
    }

    @WrapMethod(method = "loadFrom")
    private static ClientLanguage polyplus$collectClientTranslations(ResourceManager resourceManager, List<String> languages, boolean defaultRightToLeft, Operation<ClientLanguage> original) {
        Map<String, String> client = new HashMap<>();
        polyplus$loadingClient.set(client);
        try {
            // The language returned by the original call receives an immutable copy of the
            // collected map through this mixin's field.
            ClientLanguage language = original.call(resourceManager, languages, defaultRightToLeft);
            ((MixinClientLanguageServerPacks) (Object) language).polyplus$clientTranslations = Map.copyOf(client);
            return language;
        } finally {
            // Removing the map in finally keeps a finished or failed load from leaving it set on
            // this thread.
            polyplus$loadingClient.remove();
        }
    }

    @WrapOperation(method = "appendFrom", at = @At(value = "INVOKE", target = "Lnet/minecraft/locale/Language;loadFromJson(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V"))
    private static void polyplus$trackClientTranslations(InputStream pack, BiConsumer<String, String> output, Operation<Void> original, @Local Resource resource) {
        Map<String, String> client = polyplus$loadingClient.get();
        // Server and world packs, and calls made outside loadFrom, are passed through untouched
        // and never recorded.
        if (client == null || polyplus$fromServer(resource)) {
            original.call(pack, output);
            return;
        }

        original.call(pack, (BiConsumer<String, String>) (key, value) -> {
            output.accept(key, value);
            // A key repeated across client packs keeps the value seen last.
            client.put(key, value);
        });
    }

    @Unique
    private static boolean polyplus$fromServer(Resource resource) {
        // The source is read from the location of the pack the resource came from.
        PackSource source = resource.source().location().source();
        // packs sent by a server or coming from a world
        return source == PackSource.SERVER || source == PackSource.WORLD;
    }
}
