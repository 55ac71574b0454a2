// Stand-in for Ornithe's OSL keybind registry: creates the game's key binding and lists it.
package net.ornithemc.osl.keybinds.api;

import net.minecraft.client.KeyMapping;

public final class KeybindRegistry {
    private KeybindRegistry() {
    }

    public static KeyMapping register(String name, int defaultKey, String category) {
        return new KeyMapping(name, defaultKey, category);
    }
}
