/*
 * Exposes OnlineOptionsScreen's private static friend-settings updater and the four text
 * components its confirmation dialog shows. Each member is a static stub whose body Mixin
 * replaces, with the updater becoming a call and the texts becoming reads of static fields. The
 * AssertionError bodies fire only if the mixin is not applied.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.OnlineOptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla "Online Settings" friends-privacy dialog copy and updater. */
@SuppressWarnings("unused")
@Mixin(OnlineOptionsScreen.class)
public interface SettingsGeneralOnlineAccessor {
    /**
     * Forwards the client, both booleans and the callback unchanged to applyFriendSettings; the
     * Consumer receives whatever Boolean that method reports.
     */
    @Invoker("applyFriendSettings")
    static void polyplus$applyFriendSettings(
            Minecraft minecraft,
            boolean friendsListEnabled,
            boolean allowFriendRequests,
            Consumer<Boolean> onResult
    ) {
        throw new AssertionError();
    }

    /**
     * Title text of the friends confirmation dialog.
     */
    @Accessor("FRIENDS_CONFIRM_TITLE")
    static Component polyplus$confirmTitle() {
        throw new AssertionError();
    }

    /**
     * Body text of the same dialog.
     */
    @Accessor("FRIENDS_CONFIRM_MESSAGE")
    static Component polyplus$confirmMessage() {
        throw new AssertionError();
    }

    /**
     * Labels for the dialog's two choices, turning the setting on or off.
     */
    @Accessor("FRIENDS_CONFIRM_TURN_ON")
    static Component polyplus$confirmTurnOn() {
        throw new AssertionError();
    }

    @Accessor("FRIENDS_CONFIRM_TURN_OFF")
    static Component polyplus$confirmTurnOff() {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }
}
