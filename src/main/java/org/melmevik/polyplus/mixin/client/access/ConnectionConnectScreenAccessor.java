/*
 * Reads ConnectScreen's private parent screen, status text, network connection and pending channel
 * future, and writes the future and the aborted flag. Getter and setter pairs share one field each
 * and are told apart by signature.
 */
package org.melmevik.polyplus.mixin.client.access;

import io.netty.channel.ChannelFuture;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link net.minecraft.client.gui.screens.ConnectScreen}'s parent, status, connection and connect state. */
@SuppressWarnings("unused")
@Mixin(ConnectScreen.class)
public interface ConnectionConnectScreenAccessor {
    @Accessor("parent")
    Screen polyplusParent();

    @Accessor("status")
    Component polyplusStatus();

    @Accessor("connection")
    Connection polyplusConnection();

    /**
     * Returns the future held by the screen, which can be absent before a connection attempt has
     * started.
     */
    @Accessor("channelFuture")
    ChannelFuture polyplusChannelFuture();

    /**
     * Overwrites the same channelFuture field the getter above reads.
     */
    @Accessor("channelFuture")
    void polyplusSetChannelFuture(ChannelFuture channelFuture);

    /**
     * Setter only; the flag cannot be read back through this interface.
     */
    @Accessor("aborted")
    void polyplusSetAborted(boolean aborted);
}
