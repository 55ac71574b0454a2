// Stand-in for OneConfig's keybind (the maker's library, not served): a chord of keyboard keys,
// mouse buttons and modifier bits; it is met when all its keys and buttons are held with its
// modifiers.
package org.melmevik.oneconfig.api.ui.v1.keybind;

import java.util.Set;

public class OneConfigKeybind {
    private int[] keyCodes;
    private int[] mouseBtns;
    private byte mods;

    public OneConfigKeybind(int[] keyCodes, int[] mouseBtns, byte mods) {
        set(keyCodes, mouseBtns, mods);
    }

    public int[] getKeyCodes() { return keyCodes; }

    public int[] getMouseBtns() { return mouseBtns; }

    public byte getMods() { return mods; }

    public void set(int[] keyCodes, int[] mouseBtns, byte mods) {
        this.keyCodes = keyCodes;
        this.mouseBtns = mouseBtns;
        this.mods = mods;
    }

    public boolean isBound() {
        return (keyCodes != null && keyCodes.length > 0) || (mouseBtns != null && mouseBtns.length > 0);
    }

    /** Whether the chord is met by the [keys] and [buttons] held with the modifier bits [held]. */
    public boolean test(Set<Integer> keys, Set<Integer> buttons, byte held) {
        if (!isBound() || (held & mods) != mods) return false;
        if (keyCodes != null) for (int k : keyCodes) if (!keys.contains(k)) return false;
        if (mouseBtns != null) for (int b : mouseBtns) if (!buttons.contains(b)) return false;
        return true;
    }

    /** The chord as the player reads it: its keys, then its mouse buttons, joined by " + ". */
    public String displayName() {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (keyCodes != null) for (int k : keyCodes) parts.add(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(k).getDisplayName().getString());
        if (mouseBtns != null) for (int b : mouseBtns) parts.add(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(b).getDisplayName().getString());
        return String.join(" + ", parts);
    }

    /** Two bound chords conflict when they use the same keys, buttons and modifiers. */
    public boolean conflictsWith(OneConfigKeybind other) {
        return other != null && isBound() && other.isBound() && mods == other.mods
            && java.util.Arrays.equals(sorted(keyCodes), sorted(other.keyCodes))
            && java.util.Arrays.equals(sorted(mouseBtns), sorted(other.mouseBtns));
    }

    private static int[] sorted(int[] codes) {
        int[] copy = codes == null ? new int[0] : codes.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }
}
