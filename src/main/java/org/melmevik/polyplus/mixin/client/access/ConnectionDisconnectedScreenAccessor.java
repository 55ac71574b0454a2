/*
 * Read-only view of DisconnectedScreen's private fields: the screen to go back to, the disconnect
 * details and the button label.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link net.minecraft.client.gui.screens.DisconnectedScreen}'s parent, disconnect details and button text. */
@Mixin(DisconnectedScreen.class)
public interface ConnectionDisconnectedScreenAccessor {
    /**
     * Returns the screen stored as parent, not a copy.
     */
    @Accessor("parent")
    Screen polyplusParent();

    /**
     * Holds the disconnect reason and any extra details the screen was built with.
     */
    @Accessor("details")
    DisconnectionDetails polyplusDetails();

    /**
     * Label of the screen's button, as stored on the screen.
     */
    @Accessor("buttonText")
    Component polyplusButtonText();
}
