/*
 * Reads an AlertScreen's message, the label of its OK button and its stored Runnable callback.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link AlertScreen}'s message, button label and callback. */
@Mixin(AlertScreen.class)
public interface WorldAlertAccessor {
    /**
     * These getters only read fields. They neither draw nor close the screen.
     */
    @Accessor("messageText")
    Component polyplusMessage();

    @Accessor("okButton")
    Component polyplusOk();

    @Accessor("callback")
    Runnable polyplusCallback();
}
