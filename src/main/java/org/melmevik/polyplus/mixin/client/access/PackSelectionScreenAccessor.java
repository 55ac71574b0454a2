/*
 * Reaches PackSelectionScreen's private model, pack directory and reload countdown, and runs its
 * private methods for closing the directory watcher and copying pack files. The static copyPacks
 * stub gets its real body from Mixin, so the AssertionError surfaces only if the mixin is not
 * applied.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link net.minecraft.client.gui.screens.packs.PackSelectionScreen}'s model, pack
 * directory, and reload timer, its watcher shutdown, plus the private static
 * {@code copyPacks} helper.
 */
@SuppressWarnings("unused")
@Mixin(PackSelectionScreen.class)
public interface PackSelectionScreenAccessor {
    /**
     * Returns the screen's own PackSelectionModel, which holds the available and selected pack
     * lists.
     */
    @Accessor("model")
    PackSelectionModel polyplus$model();

    /**
     * Directory the screen lists packs from and copies dropped packs into.
     */
    @Accessor("packDir")
    Path polyplus$packDir();

    /**
     * Getter and setter share the ticksToReload field; the setter lets a caller reset or push back
     * the countdown.
     */
    @Accessor("ticksToReload")
    long polyplus$ticksToReload();

    @Accessor("ticksToReload")
    void polyplus$setTicksToReload(long ticks);

    /**
     * Runs the private closeWatcher on this screen instance.
     */
    @Invoker("closeWatcher")
    void polyplus$closeWatcher();

    /**
     * Static invoker, so no screen instance is needed; arguments pass straight through to
     * copyPacks.
     */
    @Invoker("copyPacks")
    static void polyplus$copyPacks(Minecraft minecraft, List<Path> packFiles, Path targetDirectory) {
        // A static interface method needs a body to compile; Mixin replaces it, so this line does
        // not run once the mixin applies.
        throw new AssertionError();
    }
}
