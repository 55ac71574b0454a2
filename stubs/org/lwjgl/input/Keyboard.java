// Stand-in for LWJGL 2's Keyboard (the real lwjgl 2.9.3 jar clashes with LWJGL 3): key codes only.
package org.lwjgl.input;

public final class Keyboard {
    public static final int KEY_NONE = 0x00;
    public static final int KEY_F1 = 0x3B;
    public static final int KEY_F3 = 0x3D;
    public static final int KEY_F4 = 0x3E;
    public static final int KEYBOARD_SIZE = 256;

    private Keyboard() {
    }
}
