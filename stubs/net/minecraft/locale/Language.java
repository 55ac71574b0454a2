// Stand-in for Minecraft's language base (host class, not rebuilt): reads one language file, a
// JSON object of translation key to text, and hands each pair on. A malformed file throws.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class Language {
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
