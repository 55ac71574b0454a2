// Stand-in for Ornithe's OSL keybind events; the launcher (KnotClient) fires REGISTER_KEYBINDS
// after the client entrypoints, as the game does when its options load.
package net.ornithemc.osl.keybinds.api;

import net.ornithemc.osl.core.api.events.Event;

public final class KeybindEvents {
    public static final Event<Runnable> REGISTER_KEYBINDS = Event.runnable();

    private KeybindEvents() {
    }
}
