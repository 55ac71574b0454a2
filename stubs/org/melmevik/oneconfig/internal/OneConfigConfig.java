// Stand-in for OneConfig's own settings (the maker's library, not served): the keybind that opens
// OneConfig (right shift), and the UI ambience sound switch and volume (0 to 100), with the config
// tree they belong to.
package org.melmevik.oneconfig.internal;

import org.lwjgl.glfw.GLFW;
import org.melmevik.oneconfig.api.config.v1.ConfigManager;
import org.melmevik.oneconfig.api.config.v1.Tree;
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind;

public final class OneConfigConfig {
    public static final OneConfigConfig INSTANCE = new OneConfigConfig();

    public static OneConfigKeybind oneConfigKeybind = new OneConfigKeybind(new int[] {GLFW.GLFW_KEY_RIGHT_SHIFT}, null, (byte) 0);

    public static boolean enableUIAmbience = true;

    public static float uiAmbienceVolume = 50f;

    private final Tree tree = new Tree("oneconfig.json", "OneConfig");

    private OneConfigConfig() {}

    public Tree getTree() {
        return tree;
    }

    /** Writes OneConfig's own settings through their tree. */
    public void save() {
        ConfigManager.active().save(tree);
    }
}
