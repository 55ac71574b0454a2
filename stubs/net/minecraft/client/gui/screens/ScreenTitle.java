// Not a host class: the Java-declared getter of Minecraft's Screen title (Screen is a Java class in the host).
// The Kotlin Screen stand-in implements it, so that readers see screen.title as on the host while a Kotlin
// screen may still hold a title of its own type (002 ShellScreen's String title), as it may over the real Screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public interface ScreenTitle {
    Component getTitle();
}
