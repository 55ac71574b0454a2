// Stand-in for Minecraft's client language table (host class, not rebuilt): the translations of
// the selected language, read from every pack's language file in order, later packs winning.
// The loading step that the client's mixins wrap, and the table it builds. The listed mixins are
// merged in as Mixin merges them into the game's class: MixinClientLanguageServerPacks (the superclass,
// as it extends the target's) wraps the load and, outermost, each file's read, then
// MixinClientLanguageUnblocked, then MixinClientLanguage, which logs a malformed file and skips it.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import kotlin.Pair;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.melmevik.polyplus.client.privacy.UnblockedTranslationsAccess;
import org.melmevik.polyplus.mixin.client.MixinClientLanguage;
import org.melmevik.polyplus.mixin.client.MixinClientLanguageServerPacks;
import org.melmevik.polyplus.mixin.client.privacy.MixinClientLanguageUnblocked;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLanguage extends MixinClientLanguageServerPacks implements UnblockedTranslationsAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientLanguage.class);

    static {
        // MixinClientLanguage's shadowed logger is this class's.
        MixinHandlers.INSTANCE.shadowing(new MixinClientLanguage(), new Pair<>("field_5332", LOGGER));
    }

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
        Operation<ClientLanguage> load = args -> {
            ResourceManager manager = (ResourceManager) args[0];
            Map<String, String> storage = new HashMap<>();
            for (String language : (List<String>) args[1]) {
                for (String namespace : manager.getNamespaces()) {
                    appendFrom(language, manager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/" + language + ".json")), storage);
                }
            }
            return new ClientLanguage(storage);
        };
        return (ClientLanguage) MixinHandlers.callStatic(MixinClientLanguageServerPacks.class, "polyplus$collectClientTranslations", resourceManager, languages, defaultRightToLeft, load);
    }

    /** Intermediary name of {@link #appendFrom}. */
    private static void method_4676(String languageName, List<Resource> resources, Map<String, String> destination) {
        appendFrom(languageName, resources, destination);
    }

    private static void appendFrom(String languageName, List<Resource> resources, Map<String, String> destination) {
        for (Resource resource : resources) {
            try (InputStream stream = resource.open()) {
                // The listed mixins' wraps of the file's read, the first listed innermost.
                Operation<Void> read = args -> {
                    Language.loadFromJson((InputStream) args[0], (BiConsumer<String, String>) args[1]);
                    return null;
                };
                Operation<Void> skipping = args -> (Void) MixinHandlers.callStatic(MixinClientLanguage.class, "polyplus$skipMalformedFile", args[0], args[1], read, languageName, resource);
                Operation<Void> unblocked = args -> (Void) MixinHandlers.callStatic(MixinClientLanguageUnblocked.class, "polyplus$recordUnblocked", args[0], args[1], skipping, resource);
                MixinHandlers.callStatic(MixinClientLanguageServerPacks.class, "polyplus$trackClientTranslations", stream, (BiConsumer<String, String>) destination::put, unblocked, resource);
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
