// Stand-in for Minecraft's language base (host class, not rebuilt): reads one language file, a
// JSON object of translation key to text, and hands each pair on. A malformed file throws. The current
// language (getInstance) translates keys; until one is set, no key has a translation.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String defaultValue) {
            return defaultValue;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** The text of [key], or [defaultValue] when this language has none. */
    public abstract String getOrDefault(String key, String defaultValue);

    /** The text of [key], or the key itself when this language has none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** Whether this language has a text for [key]. */
    public boolean has(String key) {
        String missing = "\u0000" + key;
        return !getOrDefault(key, missing).equals(missing);
    }

    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        var json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            output.accept(entry.getKey(), entry.getValue().getAsString());
        }
    }

    /** Intermediary name of {@link #loadFromJson}. */
    public static void method_29425(InputStream stream, BiConsumer<String, String> output) {
        loadFromJson(stream, output);
    }
}
