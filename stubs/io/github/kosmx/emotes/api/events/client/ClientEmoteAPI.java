// Stand-in for the Emotecraft mod's client API (another mod, not served): the emotes in the game
// folder's emotes/ (each a .json file whose "name" is the emote's name, text or a text component), and
// playing or stopping one on the player. It animates nothing: it keeps the emote playing.
package io.github.kosmx.emotes.api.events.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class ClientEmoteAPI {
    private static volatile KeyframeAnimation playing;

    private ClientEmoteAPI() {
    }

    public static List<KeyframeAnimation> clientEmoteList() {
        Path folder = FabricLoader.getInstance().getGameDir().resolve("emotes");
        List<KeyframeAnimation> emotes = new ArrayList<>();
        if (!Files.isDirectory(folder)) return emotes;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(it -> it.toString().endsWith(".json")).sorted().toList()) {
                try {
                    JsonElement name = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("name");
                    emotes.add(new KeyframeAnimation(name == null ? Map.of() : Map.of("name", name.toString())));
                } catch (IOException | RuntimeException unreadable) {
                    // Emotecraft skips an emote file it can't read.
                }
            }
        } catch (IOException unreadable) {
            return emotes;
        }
        return emotes;
    }

    /** Plays [emote] on the player; false without one. */
    public static boolean playEmote(KeyframeAnimation emote) {
        if (Minecraft.getInstance().player == null) return false;
        playing = emote;
        return true;
    }

    public static void stopEmote() {
        playing = null;
    }
}
