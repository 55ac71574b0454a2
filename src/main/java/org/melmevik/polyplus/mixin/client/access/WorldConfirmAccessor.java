/*
 * Reads a ConfirmScreen's message, the labels of its yes and no buttons, and its BooleanConsumer
 * callback.
 */
package org.melmevik.polyplus.mixin.client.access;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link ConfirmScreen}'s message, button labels and callback. */
@Mixin(ConfirmScreen.class)
public interface WorldConfirmAccessor {
    @Accessor("message")
    Component polyplusMessage();

    @Accessor("yesButtonComponent")
    Component polyplusYes();

    @Accessor("noButtonComponent")
    Component polyplusNo();

    /**
     * One consumer covers both buttons and receives a boolean that tells the two choices apart.
     */
    @Accessor("callback")
    BooleanConsumer polyplusCallback();
}
