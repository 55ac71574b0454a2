// Stand-in for Minecraft's client language table (host class, not rebuilt): the translations of
// the selected language, read from every pack's language file in order, later packs winning.
// The loading step that the client's mixins wrap, and the table it builds; PR1's mixin
// (MixinClientLanguageUnblocked) is merged in, as Mixin merges it into the game's class.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.melmevik.polyplus.client.privacy.UnblockedTranslationsAccess;
import org.melmevik.polyplus.mixin.client.privacy.MixinClientLanguageUnblocked;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLanguage extends Language implements UnblockedTranslationsAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientLanguage.class);

    private final Map<String, String> storage;

    public ClientLanguage(Map<String, String> storage) {
        this.storage = Map.copyOf(storage);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        return storage.getOrDefault(key, defaultValue);
    }

    /** The table of [languages] (en_us first, the selected one last), from every namespace's lang/<code>.json in every pack. */
    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> languages, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        for (String language : languages) {
            for (String namespace : resourceManager.getNamespaces()) {
                appendFrom(language, resourceManager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/" + language + ".json")), storage);
            }
        }
        return new ClientLanguage(storage);
    }

    /** Intermediary name of {@link #appendFrom}. */
    private static void method_4676(String languageName, List<Resource> resources, Map<String, String> destination) {
        appendFrom(languageName, resources, destination);
    }

    private static void appendFrom(String languageName, List<Resource> resources, Map<String, String> destination) {
        for (Resource resource : resources) {
            try (InputStream stream = resource.open()) {
                // MixinClientLanguageUnblocked's wrap of the file's read, merged in.
                Operation<Void> read = args -> {
                    Language.loadFromJson((InputStream) args[0], (BiConsumer<String, String>) args[1]);
                    return null;
                };
                MixinHandlers.callStatic(MixinClientLanguageUnblocked.class, "polyplus$recordUnblocked", stream, (BiConsumer<String, String>) destination::put, read, resource);
            } catch (IOException e) {
                LOGGER.warn("Failed to load translations for {} from pack {}", languageName, resource.sourcePackId(), e);
            }
        }
    }

    /** MixinClientLanguageUnblocked's table of the vanilla pack's texts, merged in. */
    @Override
    public String polyplus$unblockedTranslation(String key) {
        return new MixinClientLanguageUnblocked().polyplus$unblockedTranslation(key);
    }
}
