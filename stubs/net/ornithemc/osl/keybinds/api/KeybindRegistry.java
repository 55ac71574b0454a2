// Stand-in for Ornithe's OSL keybind registry: creates the game's key binding and adds it to the
// options' key mappings, so the controls screen lists it.
package net.ornithemc.osl.keybinds.api;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class KeybindRegistry {
    private KeybindRegistry() {
    }

    public static KeyMapping register(String name, int defaultKey, String category) {
        KeyMapping mapping = new KeyMapping(name, defaultKey, category);
        Options options = Minecraft.getInstance().options;
        KeyMapping[] mappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        mappings[mappings.length - 1] = mapping;
        options.keyMappings = mappings;
        return mapping;
    }
}
